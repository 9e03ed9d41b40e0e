/*
 * Tests the path from raw scan bytes to listed rows: line joining in SlideActivity's handler,
 * BeaconRecord's parsing of its two line layouts, and DataCollector's filtering by field count,
 * MAC length, whitelist and distance. It also covers the distance conversions, the scan adapter's
 * trim and numbering rule, and the divider offsets. The After method puts back the shared
 * collector's filtering flag and distance limit.
 */
package com.ralvatia.tz001slide.ui;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.isentech.tz001.R;
import com.ralvatia.tz001slide.Host;
import com.ralvatia.tz001slide.adapter.CommonViewHolder;
import com.ralvatia.tz001slide.adapter.ScanResultAdapter;
import com.ralvatia.tz001slide.beacon.BeaconRecord;
import com.ralvatia.tz001slide.util.DataCollector;
import com.ralvatia.tz001slide.util.DistanceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanDataTest {
    static final String MAC1 = "AA:BB:CC:DD:EE:01";
    static final String MAC2 = "11:22:33:44:55:66";
    static final String MAC3 = "77:88:99:AA:BB:CC";

    @After
    public void resetCollector() {
        DataCollector.INS.setFilterEnabled(false);
        DataCollector.INS.maxDistance = 1000;
    }

    /**
     * processData answers through a callback that may run on another thread; on timeout the
     * partial list comes back, so a count check fails instead of hanging.
     */
    static List<BeaconRecord> collect(String data) throws InterruptedException {
        final List<BeaconRecord> result = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        DataCollector.INS.processData(data, records -> {
            result.addAll(records);
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        return result;
    }

    static ArrayList<BeaconRecord> records(int count) {
        ArrayList<BeaconRecord> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A four-field comma-layout record, so its address is MAC1 and its RSSI is 0.
            list.add(new BeaconRecord(new String[]{MAC1, MAC2, "x", "y"}));
        }
        return list;
    }

    /** extractLine keeps a partial read until its line ends, then passes the whole line on. */
    @Test
    public void partialReadsAreJoinedIntoLines() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        byte[] line = (MAC1 + "|" + MAC2 + "|" + MAC3 + "|-60|X\r\n" + MAC1 + "|").getBytes(StandardCharsets.UTF_8);
        // Cutting at byte 20 splits the first MAC; the second piece ends line one and starts line
        // two, and the third piece ends line two.
        int half = 20;
        activity.handler.obtainMessage(0, java.util.Arrays.copyOfRange(line, 0, half)).sendToTarget();
        activity.handler.obtainMessage(0, java.util.Arrays.copyOfRange(line, half, line.length)).sendToTarget();
        activity.handler.obtainMessage(0, (MAC2 + "|" + MAC3 + "|-50|Y\r\n").getBytes(StandardCharsets.UTF_8)).sendToTarget();

        ScanResultAdapter list = UsbDeviceTest.scanList(activity);
        Host.waitFor("two rows", () -> list.getDataCount() == 2);
        // each line is parsed on its own pool thread, so the rows may come in either order
        assertEquals(-110, list.getItem(0).rssi + list.getItem(1).rssi);
        assertEquals(MAC2, list.getItem(0).address);
        assertEquals(MAC2, list.getItem(1).address);
    }

    /** Both line layouts: which field is the address and where the RSSI stands. */
    @Test
    public void beaconRecordReadsBothLayouts() {
        // In the four-field layout the first field is the address, upper-cased, with RSSI 0 and a
        // distance of "0.0".
        BeaconRecord comma = new BeaconRecord(new String[]{"aa:bb:cc:dd:ee:01", MAC2, "x", "y"});
        assertEquals(MAC1, comma.address);
        assertEquals(0, comma.rssi);
        assertEquals("0.0", comma.distanceText);

        // Five bar fields: the address is the second field and the RSSI is the fourth.
        assertEquals(-60, new BeaconRecord(new String[]{MAC1, MAC2, MAC3, "-60", "X"}).rssi);
        assertEquals(MAC2, new BeaconRecord(new String[]{MAC1, MAC2, MAC3, "-60", "X"}).address);
        // Six fields with a MAC in third place give RSSI 0.
        assertEquals(0, new BeaconRecord(new String[]{MAC1, MAC2, MAC3, "-60", "X", "Y"}).rssi);
        // Seven fields take the RSSI from the last field.
        assertEquals(-70, new BeaconRecord(new String[]{MAC1, MAC2, MAC3, "a", "b", "c", "-70"}).rssi);
        // With no MAC in third place, the address falls back to the first field and the RSSI comes
        // from the last.
        BeaconRecord noThirdMac = new BeaconRecord(new String[]{MAC1, MAC2, "x", "y", "z", "-45"});
        assertEquals(MAC1, noThirdMac.address);
        assertEquals(-45, noThirdMac.rssi);
        // A last field that is not a number gives RSSI 0.
        assertEquals(0, new BeaconRecord(new String[]{MAC1, MAC2, "x", "y", "z", "bad"}).rssi);
    }

    /** processData keeps well-formed lines and drops bad field counts and short MACs. */
    @Test
    public void processDataRejectsMalformedLines() throws Exception {
        String data = MAC1 + "," + MAC2 + ",x,y\r\n"               // comma layout: kept
                + MAC1 + "|" + MAC2 + "|" + MAC3 + "|-60|X\r\n"     // bar layout: kept
                + MAC1 + "|" + MAC2 + "|x|y|z\r\n"                  // 5 bar fields, no third MAC: kept, rssi 0
                + MAC1 + "," + MAC2 + ",x\r\n"                      // 3 comma fields
                + MAC1 + "|" + MAC2 + "|" + MAC3 + "|-60\r\n"       // 4 bar fields
                + "AA:BB:CC|" + MAC2 + "|" + MAC3 + "|-60|X\r\n"    // short MAC
                + "no separators here\r\n";
        // Results keep input order: comma layout, bar layout, then the five-field line with RSSI
        // 0.
        List<BeaconRecord> records = collect(data);
        assertEquals(3, records.size());
        assertEquals(MAC1, records.get(0).address);
        assertEquals(MAC2, records.get(1).address);
        assertEquals(0, records.get(2).rssi);
    }

    /** The whitelist applies only while filtering is on; max distance always applies. */
    @Test
    public void processDataFiltersByWhitelistAndDistance() throws Exception {
        String near = MAC1 + "|" + MAC2 + "|" + MAC3 + "|-60|X\r\n";          // 4.4 m
        // MAC3 is this line's address, so only this far line matches the whitelist.
        String far = MAC1 + "|" + MAC3 + "|" + MAC2 + "|-90|X\r\n";           // 44.6 m
        DataCollector.INS.addToWhitelist(MAC3);
        // With filtering off and a limit of 1000 m, both lines pass.
        assertEquals(2, collect(near + far).size());

        DataCollector.INS.setFilterEnabled(true);
        List<BeaconRecord> filtered = collect(near + far);
        assertEquals(1, filtered.size());
        assertEquals(MAC3, filtered.get(0).address);

        DataCollector.INS.setFilterEnabled(false);
        // A 10 m limit keeps the 4.4 m line and drops the 44.6 m one, even with filtering off.
        DataCollector.INS.maxDistance = 10;
        List<BeaconRecord> near10 = collect(near + far);
        assertEquals(1, near10.size());
        assertEquals(MAC2, near10.get(0).address);
    }

    @Test
    public void distanceConversions() {
        // -1 maps to 0 m, -41 to about 1 m and -60 to 4.46 m; the reverse gives 1 m as -41, 30 m
        // as -85 and 100 m as -101.
        assertEquals(0, DistanceUtil.rssiToDistance(-1), 0);
        assertEquals(1.0, DistanceUtil.rssiToDistance(-41), 0.05);
        assertEquals(4.46, DistanceUtil.rssiToDistance(-60), 0.01);
        assertEquals(-41, DistanceUtil.distanceToRssi(1));
        assertEquals(-85, DistanceUtil.distanceToRssi(30));
        assertEquals(-101, DistanceUtil.distanceToRssi(100));
        // Formatting cuts to one decimal instead of rounding, so 1.27 gives "1.2".
        assertEquals("1.2", DistanceUtil.formatDistance(1.27));
    }

    /** Past 800 rows the oldest 100 go, and the numbers keep counting. */
    @Test
    public void scanListTrimsAndKeepsNumbering() {
        ScanResultAdapter adapter = new ScanResultAdapter(RuntimeEnvironment.getApplication());
        adapter.addItems(records(790));
        adapter.addItems(records(10));
        assertEquals(800, adapter.getItemCount());
        // 800 + 20 = 820 exceeds 800, so the oldest 100 are dropped, leaving 720.
        adapter.addItems(records(20));
        assertEquals(720, adapter.getItemCount());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        CommonViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 5);
        // Row 5 shows 105 because the 100 dropped rows still count toward the numbering.
        assertEquals("105", ((TextView) holder.getView(R.id.num)).getText().toString());

        adapter.clearItems();
        adapter.addItems(records(1));
        // Clearing resets the numbering, so the first new row shows 0.
        adapter.onBindViewHolder(holder, 0);
        assertEquals("0", ((TextView) holder.getView(R.id.num)).getText().toString());
    }

    /** A divider's room is kept below a row, or at its right for vertical dividers. */
    @Test
    public void dividerOffsetsFollowTheOrientation() {
        for (int orientation = 0; orientation < 2; orientation++) {
            RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
            list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
            ScanResultAdapter adapter = new ScanResultAdapter(RuntimeEnvironment.getApplication());
            adapter.addItems(records(1));
            list.setAdapter(adapter);
            // The third argument is the divider size, 2.
            list.addItemDecoration(new DividerItemDecoration(RuntimeEnvironment.getApplication(), orientation, 2, 0));
            list.measure(0, 0);
            list.layout(0, 0, 480, 800);
            android.view.View row = list.getChildAt(0);
            // Orientation 0 puts the 2 below the row and none on the right; orientation 1 does the
            // reverse.
            assertEquals(orientation * 2, list.getLayoutManager().getRightDecorationWidth(row));
            assertEquals(2 - orientation * 2, list.getLayoutManager().getBottomDecorationHeight(row));
        }
    }
}
