package com.ralvatia.tz001slide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralvatia.tz001slide.newusb.UsbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the host's part that Robolectric leaves out: it creates UsbService and hands its binder to
 * bindService, then starts the launcher activity as the system would.
 */
public final class Host {

    public static UsbService usbService;

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        usbService = Robolectric.setupService(UsbService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbService.class), usbService.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(type, launch).setup();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private Host() {
    }
}
