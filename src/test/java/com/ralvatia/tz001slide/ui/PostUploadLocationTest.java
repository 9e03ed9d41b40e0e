/*
 * Tests PostLogActivity's upload settings and its automatic upload, along with SlideActivity's GPS
 * box. A local HttpServer on a free port receives the form posts. The helpers open the post screen
 * from the intent that the menu starts, fill in and save the address and interval, and read the
 * screen's log view. Name prefixes a_ to d_ fix the run order under NAME_ASCENDING.
 */
package com.ralvatia.tz001slide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.isentech.tz001.R;
import com.ralvatia.tz001slide.Host;
import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In name order: the location test must be the first to create the location client, and the
 * upload test the first in the JVM to use LogBuffer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PostUploadLocationTest {
    /**
     * The upload body must carry this line unchanged after "data=".
     */
    static final String LINE = "AA:BB:CC:DD:EE:01|11:22:33:44:55:66|77:88:99:AA:BB:CC|-60|X\r\n";

    static PostLogActivity openPostScreen(SlideActivity activity) {
        Host.click(activity, R.id.menu_post);
        Intent started;
        do {
            // The menu click may have queued other started intents first, so the loop skips ahead
            // to the one for PostLogActivity.
            started = shadowOf(activity).getNextStartedActivity();
        } while (!PostLogActivity.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(PostLogActivity.class, started).setup().get();
    }

    static void save(PostLogActivity post, String url, String seconds) {
        ((EditText) post.findViewById(R.id.post_ip)).setText(url);
        ((EditText) post.findViewById(R.id.post_time)).setText(seconds);
        // Saving runs the screen's checks and, when they pass, a ping.
        post.findViewById(R.id.post_save).performClick();
    }

    static String log(PostLogActivity post) {
        return Host.text(post, R.id.post_log);
    }

    /** Received data is posted at once, then buffered for the saved interval. */
    @Test
    public void b_autoUploadPostsReceivedData() throws Exception {
        // The server handler runs on server threads while the test reads, so the list must be
        // thread-safe.
        List<String> posted = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            posted.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Host.startLauncher();
            // Prefs are written after a first start and read by the second one.
            Prefs.setPostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            Prefs.setPostUsbLog(true);
            SlideActivity activity = (SlideActivity) Host.startLauncher().get();
            PostLogActivity post = openPostScreen(activity);

            FilterSaveListTest.receive(activity, LINE);
            // Waiting for the reply in the log also ensures the post has reached the server.
            Host.waitFor("the reply in the log", () -> log(post).contains("end => ok"));
            assertEquals("data=" + LINE, posted.get(0));
            assertTrue(log(post).contains("上传数据中 -> "));

            FilterSaveListTest.receive(activity, LINE);
            Thread.sleep(500);
            // The second batch arrives inside the interval, so after half a second still only one
            // post has been made.
            assertEquals("the second batch waits for the 5 s interval", 1, posted.size());
        } finally {
            server.stop(0);
        }
    }

    /** The interval and the URL are checked before anything is pinged. */
    @Test
    public void c_postSettingsRefuseBadInput() throws Exception {
        PostLogActivity post = openPostScreen((SlideActivity) Host.startLauncher().get());
        // An interval below 5, empty or larger than an int is rejected with the same toast.
        save(post, "http://127.0.0.1/", "4");
        assertEquals("上传间隔至少5秒", ShadowToast.getTextOfLatestToast());
        save(post, "http://127.0.0.1/", "");
        assertEquals("上传间隔至少5秒", ShadowToast.getTextOfLatestToast());
        save(post, "http://127.0.0.1/", "99999999999");
        assertEquals("上传间隔至少5秒", ShadowToast.getTextOfLatestToast());

        // A valid interval is saved even while the address is missing.
        save(post, "", "9");
        assertEquals(9, Prefs.getPostTime());
        assertEquals(post.getString(R.string.input_post_address), ShadowToast.getTextOfLatestToast());
        EditText address = post.findViewById(R.id.post_ip);
        save(post, "not a url", "9");
        assertEquals(post.getString(R.string.error_address), address.getError().toString());
        assertEquals(post.getString(R.string.error_address_ip), ShadowToast.getTextOfLatestToast());
        // Clearing the error lets the next check show that it sets the error itself.
        address.setError(null);
        save(post, "file:///x", "9");
        assertEquals(post.getString(R.string.error_address), address.getError().toString());
        // No progress is showing, so none of the rejected inputs started a ping.
        assertFalse(post.progressShowing);
    }

    /** A host that answers the ping is saved; one that doesn't is marked. */
    @Test
    public void d_postSettingsPingThenSave() throws Exception {
        PostLogActivity post = openPostScreen((SlideActivity) Host.startLauncher().get());
        ((CheckBox) post.findViewById(R.id.post_switch)).setChecked(true);
        // With the switch on and a valid address, a ping starts and its command line goes to the
        // log.
        save(post, "http://127.0.0.1:8080/up", "6");
        assertTrue(post.progressShowing);
        assertTrue(log(post).endsWith("ping -c1  -i 1  -s 1 127.0.0.1"));
        Host.waitFor("the ping", () -> !post.progressShowing);
        assertTrue(log(post), log(post).contains("PING 127.0.0.1"));
        assertEquals("地址保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8080/up", Prefs.getPostUrl(null));
        assertTrue(Prefs.isPostUsbLog());
        // A successful ping saves the URL and the switch, and turns on SlideActivity.autoSave.
        assertTrue(SlideActivity.autoSave);

        // Names under .invalid never resolve, so this ping fails, the field gets an error and the
        // old URL stays saved.
        save(post, "http://no-such-host.invalid/up", "6");
        Host.waitFor("the failed ping", () -> !post.progressShowing);
        assertEquals(post.getString(R.string.address_fail), ((EditText) post.findViewById(R.id.post_ip)).getError().toString());
        assertEquals("http://127.0.0.1:8080/up", Prefs.getPostUrl(null));
    }

    /** The GPS box starts the location client; its error is logged to the day's file and shown. */
    @Test
    public void a_gpsBoxStartsLocationAndReportsErrors() throws Exception {
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        CheckBox gpsBox = activity.findViewById(R.id.gpsBox);
        // Checking the box saves the preference and starts the location client.
        gpsBox.setChecked(true);
        assertTrue(Prefs.isOpenGps());
        Host.waitFor("the location error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("定位失败:"));
        // The error goes to a day-stamped log file under isentech, named wifiad with the month and
        // day.
        File log = new File(Environment.getExternalStorageDirectory(),
                "isentech/wifiad" + DateUtil.formatTime("_MM_dd_", System.currentTimeMillis()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("location Error, ErrCode:"));

        // Unchecking clears the preference, and no last location remains.
        gpsBox.setChecked(false);
        assertFalse(Prefs.isOpenGps());
        assertNull(com.ralvatia.tz001slide.util.LocationHelper.INSTANCE.getLastLocation());
    }
}
