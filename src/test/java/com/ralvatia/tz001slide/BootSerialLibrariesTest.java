/*
 * Covers four separate areas: the boot broadcast, SerialPortManager, logging setup and the JSON
 * and string helpers. The serial test builds a named pipe and opens both of its ends, so it can
 * feed bytes to a real SerialPort and watch them come back through the manager's read thread and
 * the log. The logging test reads AppInitializer's private builder by reflection to check that
 * application start-up used the debug flag.
 */
package com.ralvatia.tz001slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.ralvatia.tz001slide.ui.SlideActivity;
import com.ralvatia.tz001slide.util.SerialPortManager;

import android_serialport_api.SerialPort;
import logging.AndroidLogger;
import logging.LogBuilder;
import logging.LogLevel;
import logging.LogSettings;
import logging.LogSetup;
import text.json.JsonFormatter;
import text.json.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootSerialLibrariesTest {

    /** Boot completed starts SlideActivity in a new task. */
    @Test
    public void bootStartsSlideActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver runs on the main looper, so the looper is idled before the started intent
        // is read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a receiver, not from an activity, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Without su nothing is opened; an opened port is read in a thread and logged. */
    @Test
    public void serialPortIsReadAndLogged() throws Exception {
        // There is no su under Robolectric, so the rooted path is never taken.
        assertFalse(SerialPortManager.INSTANCE.isRooted());
        SerialPortManager.INSTANCE.openAllPorts();
        // portFinder is private; reading it shows that openAllPorts created nothing when su is
        // absent.
        Field finder = SerialPortManager.class.getDeclaredField("portFinder");
        finder.setAccessible(true);
        assertNull(finder.get(SerialPortManager.INSTANCE));

        File fifo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ttyFAKE0");
        // mkfifo must exist on the host running the tests; an exit code of 0 means the pipe was
        // made.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // A one-element array lets the lambda hand the writer stream back to the test thread.
        final OutputStream[] device = new OutputStream[1];
        // Opening a FIFO blocks until both ends are open, so the writer opens on its own thread
        // while SerialPort opens the reading end.
        Thread opener = new Thread(() -> {
            try {
                device[0] = new FileOutputStream(fifo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        opener.start();
        SerialPort port = new SerialPort(fifo, 115200, 0);
        // After join the writer exists, so writing cannot race its creation.
        opener.join();
        // openPort returns true once it has taken the port and started reading it.
        assertTrue(SerialPortManager.INSTANCE.openPort(port));
        // the writer stays open, so the read thread waits for more instead of spinning at EOF
        device[0].write("hello".getBytes(StandardCharsets.UTF_8));
        device[0].flush();
        // The read thread logs asynchronously, so the test polls; the message is the device path
        // followed directly by the bytes read, with no separator.
        Host.waitFor("the logged read", () -> ShadowLog.getLogsForTag("SerialPortManager").stream()
                .anyMatch(item -> item.msg.equals(fifo.getPath() + "hello")));
    }

    /** The builder carries the settings; the logger passes each level to android.util.Log. */
    @Test
    public void logSetupAndAndroidLogger() throws Exception {
        // Passing true gives depth 3 and level FULL; passing false gives NONE.
        LogSettings active = LogSetup.create("tag", true).getSettings();
        assertEquals(3, active.getDepth());
        assertEquals(LogLevel.FULL, active.getLevel());
        assertEquals(LogLevel.NONE, LogSetup.create("tag", false).getSettings().getLevel());

        Field field = AppInitializer.class.getDeclaredField("logBuilder");
        field.setAccessible(true);
        // AppInitializer.init ran at application start, so this builder must follow
        // MyApplication.debug.
        LogBuilder appLogging = (LogBuilder) field.get(AppInitializer.getInstance());
        assertEquals(MyApplication.debug ? LogLevel.FULL : LogLevel.NONE, appLogging.getSettings().getLevel());

        AndroidLogger logger = (AndroidLogger) active.getLogger();
        // getLogger hands back the same instance on repeated calls.
        assertSame(logger, active.getLogger());
        logger.verbose("L", "v");
        logger.debug("L", "d");
        logger.info("L", "i");
        logger.warn("L", "w");
        logger.error("L", "e");
        // wtf is logged at Log.ASSERT, as the levels array below expects.
        logger.wtf("L", "a");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("L");
        int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};
        String[] messages = {"v", "d", "i", "w", "e", "a"};
        // Exactly six entries means no call logged twice or under another level; ShadowLog keeps
        // call order, so index n matches the n-th call.
        assertEquals(6, logs.size());
        for (int n = 0; n < 6; n++) {
            assertEquals(levels[n], logs.get(n).type);
            assertEquals(messages[n], logs.get(n).msg);
        }
    }

    /** Tabs, aligned keys, empty containers, and separators and escapes inside strings. */
    @Test
    public void jsonFormatterAndStringUtils() {
        // The input mixes spacing after commas, a nested array holding an empty object, a string
        // containing a comma and escaped quotes, and an empty array.
        String json = "{\"a\":1, \"name\":[1,{}],\"e\":\"x,\\\"y\\\"\",\"z\":[]}";
        // Each level indents one tab, and keys are padded to the longest key: "a" plus four spaces
        // is as wide as "name" plus one, so the colons line up. The comma and escapes inside the
        // string stay untouched, and empty containers print as "{ }" and "[ ]".
        assertEquals("{\n\t\"a\"    : 1,\n\t\"name\" : [\n\t\t1,\n\t\t{ }\n\t],\n\t\"e\"    : \"x,\\\"y\\\"\",\n\t\"z\"    : [ ]\n}",
                JsonFormatter.format(json));
        assertEquals("{ }", JsonFormatter.format("{}"));
        // Blank or null input yields an empty string rather than an error.
        assertEquals("", JsonFormatter.format(" \n"));
        assertEquals("", JsonFormatter.format(null));

        assertTrue(StringUtils.isBlank(" \t"));
        assertFalse(StringUtils.isBlank(" a "));
        assertTrue(StringUtils.isEmpty(""));
        assertTrue(StringUtils.isEmpty(null));
        // isEmpty is true only for null or "", so a single space counts as not empty, while
        // isBlank treats whitespace-only text as blank.
        assertFalse(StringUtils.isEmpty(" "));
    }
}
