/*
 * The listener list is static, so it is shared by every receiver instance and survives between
 * broadcasts for as long as the process lives. Listeners are called synchronously inside
 * onReceive, in the order they were added.
 */
package com.ralvatia.tz001slide.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvatia.tz001slide.ui.SlideActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Launches SlideActivity on boot. Every received action, boot included, is forwarded to the static
 * listeners that addListener registers.
 */
public class USBReciver extends BroadcastReceiver {
    /**
     * Null until the first addListener. Duplicates are allowed: a listener added twice is notified
     * twice, and one removeListener call takes out a single occurrence.
     */
    private static ArrayList<UsbEventListener> listeners;

    private void notifyListeners(String action) {
        if (listeners == null) {
            return;
        }
        Iterator<UsbEventListener> it = listeners.iterator();
        while (it.hasNext()) {
            UsbEventListener listener = it.next();
            listener.onUsbAction(action);
        }
    }

    public static void addListener(UsbEventListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Removing before any add, or removing an unknown listener, does nothing.
     */
    public static void removeListener(UsbEventListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v("UsbReciver", "UsbReciver: " + action);
        Log.w("charge start", "启动完成");
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent launchIntent = new Intent(context, SlideActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
        notifyListeners(action);
    }

    public interface UsbEventListener {
        void onUsbAction(String action);
    }
}
