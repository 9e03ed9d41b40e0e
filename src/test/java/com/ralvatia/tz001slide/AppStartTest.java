/*
 * Starts the app's launcher activity through Host under Robolectric, then checks its first screen
 * and the activity list that ActivityManagerUtil keeps. The first test reads four text views and
 * pins their starting texts. The second test puts a plain Activity over the launcher, resumes the
 * launcher again and destroys it, checking the top activity after each step.
 */
package com.ralvatia.tz001slide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.isentech.tz001.R;
import com.ralvatia.tz001slide.ui.SlideActivity;
import com.ralvatia.tz001slide.util.ActivityManagerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The start: the launcher is SlideActivity, and its screen shows status, distance and version. */
    @Test
    public void launcherShowsTheScreen() throws Exception {
        // Host picks the class from the package's launch intent, so this also checks which
        // activity the manifest declares as the launcher.
        Activity activity = Host.startLauncher().get();

        // The printed line only helps when reading the test output; the assertions below do the
        // checking.
        System.out.println("screen of " + activity.getClass().getSimpleName() + ": status=" + Host.text(activity, R.id.empty)
                + " | distance=" + Host.text(activity, R.id.signalDesc) + " | version=" + Host.text(activity, R.id.version_text)
                + " | button=" + Host.text(activity, R.id.open));
        assertSame(SlideActivity.class, activity.getClass());
        // The activity must have registered itself while it was being set up, and be the newest
        // entry.
        assertSame(activity, ActivityManagerUtil.getTopActivity());
        assertNotNull(MyApplication.instance);
        // The texts a fresh start shows before any device data arrives.
        assertEquals("未检测到设备", Host.text(activity, R.id.empty));
        assertEquals("100米", Host.text(activity, R.id.signalDesc));
        assertEquals("3.3.1", Host.text(activity, R.id.version_text));
        assertEquals("打开", Host.text(activity, R.id.open));
    }

    /** A BaseActivity resumed over another activity type moves to the top once, and leaves when destroyed. */
    @Test
    public void resumedActivityIsListedOnce() throws Exception {
        ActivityController<? extends Activity> slide = Host.startLauncher();
        // This is a plain Activity, not a BaseActivity; the final null check shows it is never
        // listed.
        Robolectric.buildActivity(Activity.class).setup();
        // Resuming the launcher a second time must not add it twice, or destroying it once would
        // leave an entry behind.
        slide.pause().resume();
        assertSame(slide.get(), ActivityManagerUtil.getTopActivity());
        slide.pause().stop().destroy();
        // With the launcher destroyed, the list is empty.
        assertNull(ActivityManagerUtil.getTopActivity());
    }
}
