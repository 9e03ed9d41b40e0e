/*
 * Drives SlideActivity's MAC filter list, scan list, save-to-file box, drawers and back handling
 * through its real views. Scan data is fed by posting bytes to the activity's handler.
 * DataCollector.INS is a singleton shared by every test in the JVM, so the After method turns
 * filtering and collecting off and empties the whitelist. The helpers build bar-separated scan
 * lines, lay out a RecyclerView at a fixed 480 by 800 so that rows exist as children, and step
 * drawer slides by hand.
 */
package com.ralvatia.tz001slide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.isentech.tz001.R;
import com.ralvatia.tz001slide.Host;
import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.adapter.FilterAdapter;
import com.ralvatia.tz001slide.adapter.ScanResultAdapter;
import com.ralvatia.tz001slide.util.DataCollector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterSaveListTest {
    /**
     * MAC is the filter entry the tests type or load; OTHER is the scan address that only passes
     * while filtering is off.
     */
    static final String MAC = "AA:BB:CC:DD:EE:FF";
    static final String OTHER = "11:22:33:44:55:66";

    @After
    public void resetCollector() throws Exception {
        // Without this reset, a test that enables filtering or adds to the whitelist would change
        // the results of later tests in the same JVM.
        DataCollector.INS.setFilterEnabled(false);
        DataCollector.INS.setEnabled(false);
        ((java.util.Map<?, ?>) UsbDeviceTest.field(DataCollector.INS, "whitelist")).clear();
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    static boolean drawerSettled(SlideActivity activity, int gravity, boolean open) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each call advances the drawer's slide by one step; the waiting loop calls it until the
        // slide settles.
        drawer.computeScroll();
        // A closing drawer stops being open before it stops being visible, so a closed drawer must
        // be neither.
        return open ? drawer.isDrawerOpen(gravity) : !drawer.isDrawerOpen(gravity) && !drawer.isDrawerVisible(gravity);
    }

    static String line(String address) {
        // A five-field bar line whose second field is the address, with an RSSI of -60.
        return "00:00:00:00:00:01|" + address + "|77:88:99:AA:BB:CC|-60|X\r\n";
    }

    static void receive(SlideActivity activity, String data) {
        // Message code 0 carries the raw bytes; idling the main looper makes the handler process
        // them before this returns.
        activity.handler.obtainMessage(0, data.getBytes(StandardCharsets.UTF_8)).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView laidOut(SlideActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Robolectric does not lay out views here, so the test measures and lays out the list
        // itself; otherwise getChildAt finds no rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static FilterAdapter filterList(SlideActivity activity) {
        return (FilterAdapter) ((RecyclerView) activity.findViewById(R.id.filterLv)).getAdapter();
    }

    /** Typed MACs are formatted and added; empty input and duplicates are refused. */
    @Test
    public void addDialogFormatsAndAddsTheMac() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        final List<Integer> inserted = new ArrayList<>();
        // Records each insert position, so the test can check that adding a MAC notifies a single
        // insert at the top of the list.
        filterList(activity).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        activity.showAddDialog(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.dialog_input);
        // Confirming an empty field sets an error on the input and keeps the dialog open.
        dialog.findViewById(R.id.right).performClick();
        assertEquals("请输入MAC", input.getError().toString());
        assertTrue(dialog.isShowing());

        // Typing one character at a time runs the text watcher, which inserts a colon after every
        // pair, so twelve hex digits become seventeen characters.
        for (char c : "aabbccddeeff".toCharArray()) {
            input.getText().append(c);
        }
        assertEquals("aa:bb:cc:dd:ee:ff", input.getText().toString());
        // On a valid entry the dialog closes, the list, the prefs and a toast all receive the MAC
        // in upper case, and one insert is reported at position 0.
        dialog.findViewById(R.id.right).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList(MAC), filterList(activity).getItems());
        assertEquals(Collections.singletonList(0), inserted);
        assertEquals(Collections.singletonList(MAC), Prefs.getFilterMac());
        assertEquals("已添加 " + MAC + " 到过滤列表", ShadowToast.getTextOfLatestToast());

        activity.showAddDialog(null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText("aa:bb:cc:dd:ee:ff");
        dialog.findViewById(R.id.right).performClick();
        assertEquals("过滤列表已存在MAC: " + MAC, ShadowToast.getTextOfLatestToast());
        assertEquals(1, filterList(activity).getDataCount());
    }

    /** Long press adds a result's MAC, the row's button deletes it, and prefs follow. */
    @Test
    public void longPressAddsAndDeleteButtonRemoves() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        receive(activity, line(OTHER));
        // Lines are parsed off the main thread, so the row arrives later and the test must wait
        // for it.
        Host.waitFor("a row", () -> UsbDeviceTest.scanList(activity).getDataCount() == 1);

        laidOut(activity, R.id.lv).getChildAt(0).performLongClick();
        // A long press on the first scan row saves that row's address as a filter entry.
        assertEquals(Collections.singletonList(OTHER), Prefs.getFilterMac());

        laidOut(activity, R.id.filterLv).getChildAt(0).findViewById(R.id.filter_delete).performClick();
        assertEquals(0, filterList(activity).getDataCount());
        // Removing the last entry leaves the saved filter null rather than an empty list, and the
        // address also leaves the whitelist.
        assertNull(Prefs.getFilterMac());
        assertFalse(((java.util.Map<?, ?>) UsbDeviceTest.field(DataCollector.INS, "whitelist")).containsKey(OTHER));
    }

    /** A saved list is reloaded and whitelisted; the filter box filters and clears the list. */
    @Test
    public void savedFilterIsReloadedAndApplied() throws Exception {
        // The first start sets up the application so prefs can be written; the second start reads
        // what was saved.
        Host.startLauncher();
        // Saved in lower case with a trailing space, this entry comes back trimmed and in upper
        // case.
        Prefs.setFilterMac(Arrays.asList("aa:bb:cc:dd:ee:ff "));
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        assertEquals(Collections.singletonList(MAC), filterList(activity).getItems());

        receive(activity, line(OTHER));
        ScanResultAdapter scanList = UsbDeviceTest.scanList(activity);
        Host.waitFor("a row", () -> scanList.getDataCount() == 1);

        ((CheckBox) activity.findViewById(R.id.filterBox)).setChecked(true);
        assertEquals(0, scanList.getDataCount());
        assertTrue(ShadowToast.showedToast("开启过滤"));

        receive(activity, line(OTHER) + line(MAC));
        Host.waitFor("the whitelisted row", () -> scanList.getDataCount() == 1);
        // The pause and the extra looper idle give a late OTHER row time to show up, which proves
        // it was dropped and not just slow.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, scanList.getDataCount());
        assertEquals(MAC, scanList.getItem(0).address);
    }

    /** With the save box on, accepted lines go to the hourly file, named in the drawer. */
    @Test
    public void saveBoxWritesAcceptedLinesToTheHourlyFile() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        CheckBox saveBox = activity.findViewById(R.id.saveBox);
        saveBox.setChecked(true);
        // Without write permission a toast reports the denial, yet the save preference is still
        // stored.
        assertEquals(activity.getString(R.string.write_permission_deny), ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.isSaveLog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The garbage line must not reach the file; the regex below must match the whole file
        // content.
        receive(activity, line(OTHER) + "garbage\r\n");
        File file = new File(Environment.getExternalStorageDirectory(), "tzData");
        Host.waitFor("the saved file", () -> file.list() != null && file.list().length == 1
                && new File(file, file.list()[0]).length() > 0);
        String saved = new String(Files.readAllBytes(new File(file, file.list()[0]).toPath()), StandardCharsets.UTF_8);
        // Each saved line is the scan line, a bar, a time stamp and CRLF.
        assertTrue(saved, saved.matches(line(OTHER).trim().replace("|", "\\|") + "\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n"));

        activity.toggleLeftSliding(null);
        Host.waitFor("the open drawer", () -> drawerSettled(activity, Gravity.START, true));
        // The drawer shows the file path relative to external storage.
        assertEquals("/tzData/" + file.list()[0], Host.text(activity, R.id.saveFile));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveFile).getVisibility());
    }

    /** Clear, drawer toggles, and back (closes a drawer, else goes home). */
    @Test
    public void listControlsAndBack() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        receive(activity, line(OTHER));
        ScanResultAdapter scanList = UsbDeviceTest.scanList(activity);
        Host.waitFor("a row", () -> scanList.getDataCount() == 1);
        activity.onClearlist(null);
        assertEquals(0, scanList.getDataCount());

        activity.toggleRightSliding(null);
        Host.waitFor("the end drawer", () -> drawerSettled(activity, Gravity.END, true));
        activity.toggleRightSliding(null);
        Host.waitFor("the end drawer closed", () -> drawerSettled(activity, Gravity.END, false));

        activity.toggleLeftSliding(null);
        Host.waitFor("the start drawer", () -> drawerSettled(activity, Gravity.START, true));
        // Back with a drawer open only closes the drawer.
        activity.onBackPressed();
        Host.waitFor("the start drawer closed", () -> drawerSettled(activity, Gravity.START, false));
        Intent started;
        // Drains every intent started so far and checks that none of them went home.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            assertFalse(started.hasCategory(Intent.CATEGORY_HOME));
        }

        // With no drawer open, back starts the home screen.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /** With auto-scroll on, new rows scroll the list to its end; off, it stays. */
    @Test
    public void autoScrollFollowsTheBox() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            rows.append(line(OTHER));
        }
        receive(activity, rows.toString());
        ScanResultAdapter scanList = UsbDeviceTest.scanList(activity);
        Host.waitFor("40 rows", () -> scanList.getDataCount() == 40);
        android.support.v7.widget.LinearLayoutManager layout =
                (android.support.v7.widget.LinearLayoutManager) laidOut(activity, R.id.lv).getLayoutManager();
        // Auto-scroll is on at start, so after 40 rows the list shows its last row, at index 39.
        assertEquals(39, layout.findLastVisibleItemPosition());

        ((CheckBox) activity.findViewById(R.id.botBox)).setChecked(false);
        activity.onClearlist(null);
        receive(activity, rows.toString());
        Host.waitFor("40 rows", () -> scanList.getDataCount() == 40);
        laidOut(activity, R.id.lv);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
