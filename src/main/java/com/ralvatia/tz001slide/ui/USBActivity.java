/*
 * Base activity that starts and binds the USB serial service, turns its status broadcasts into
 * toasts and log entries, and rebuilds text lines from incoming serial bytes. onCreate creates the
 * MessageHandler before binding so onServiceConnected can pass it to the service, which then posts
 * received data and line-state changes to it; onDestroy undoes the receiver, the listener and the
 * binding. Received chunks collect in pendingBytes until a newline arrives, and writeText sends
 * UTF-8 text back through the bound service.
 */
package com.ralvatia.tz001slide.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ralvatia.tz001slide.MyApplication;
import com.ralvatia.tz001slide.util.LogUtil;
import com.ralvatia.tz001slide.newusb.UsbService;
import com.ralvatia.tz001slide.receiver.USBReciver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * @描述 USB连接，收发数据
 */
public abstract class USBActivity extends BaseActivity implements USBReciver.UsbEventListener{
    protected MessageHandler handler;

    /**
     * USB串口
     */
    protected UsbService usbService;
    /**
     * Bytes received after the last newline, carried into the next extractLine call; only
     * extractLine reads or writes it, and that runs on the handler's thread.
     */
    private byte[] pendingBytes = null;

    /**
     * Returns the buffered bytes plus the chunk up to and including its last newline, decoded as
     * UTF-8, and keeps the rest for next time; without a newline the chunk is appended to the
     * buffer and null is returned. E.g. pending "AB" and chunk "C\nDE" give "ABC\n" and leave
     * "DE"; a chunk with several newlines returns all those lines in one string.
     */
    private String extractLine(byte[] original) {
        // A null chunk returns null and leaves the buffer as it was.
        if (original == null) return null;
        String line = null;
        int originalLength = original == null ? 0 : original.length;
        int pendingLength = pendingBytes == null ? 0 : pendingBytes.length;
        int newlineIndex = -1;
        // Scanning backwards makes the last newline in the chunk decide the split.
        for (int i = originalLength - 1; i >= 0; i--) {
            if (original[i] == '\n') {
                newlineIndex = i;
                break;
            }
        }
        if (pendingLength == 0 && newlineIndex == originalLength) {
            line = decodeUtf8(original);
        } else if (newlineIndex >= 0) {
            // [pendingBytes][bytes up to the newline]
            // [0, newlineIndex + 1)
            byte[] all;
            all = new byte[newlineIndex + 1 + pendingLength];
            if (pendingLength > 0) {
                System.arraycopy(pendingBytes, 0, all, 0, pendingLength);
            }
            System.arraycopy(original, 0, all, pendingLength, newlineIndex + 1);
            line = decodeUtf8(all);
        }
        if (newlineIndex >= 0) {
            // keep only the bytes after the newline
            pendingBytes = Arrays.copyOfRange(original, newlineIndex + 1, originalLength);
        } else {
            // No complete line yet: the whole chunk is appended to what was pending.
            byte[] joined = new byte[originalLength + pendingLength];
            if (pendingLength > 0) {
                System.arraycopy(pendingBytes, 0, joined, 0, pendingLength);
            }
            System.arraycopy(original, 0, joined, pendingLength, originalLength);
            pendingBytes = joined;
        }
        return line;
    }

    /*
     * Notifications from UsbService will be received here.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action shows a toast and reports open or closed through logOpenStatus; only a
            // permission grant reports the port as open.
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();

                    logOpenStatus(false);
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    if (usbService != null)
                        logOpenStatus(true);
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Toast.makeText(context, "NO USB connected", Toast.LENGTH_SHORT).show();
                    // With no device attached, the service's current device is cleared if the
                    // service is bound.
                    if (usbService != null)
                        usbService.setDevice(null);
                    logOpenStatus(true);

                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
                    logOpenStatus(true);

                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
                    logOpenStatus(true);

                    break;
            }
        }
    };

    /**
     * Logs the inverse of closed, so true logs not-open; protected, so subclasses can react to the
     * port state.
     */
    protected void logOpenStatus(boolean closed) {
        LogUtil.info(tag, "是否打开 - " + !closed);
    }

    protected void logMessage(String msg) {
        LogUtil.info(tag, msg);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        // Covers the five service status actions; paired with unregisterReceiver in onDestroy.
        registerReceiver(usbReceiver, filter);
    }

    /**
     * Encodes as UTF-8, falling back to the platform charset, and returns false only while the
     * service is not bound; true means the bytes were handed to UsbService.write, not that they
     * arrived.
     */
    protected boolean writeText(String text) {
        byte[] out;
        try {
            out = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            out = text.getBytes();
        }
        if (usbService != null) {
            if (MyApplication.debug) {
                LogUtil.verbose(tag, "setData:    mSerialIoManager.writeAsync :" + text);
            }
            usbService.write(out);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler must exist before binding, because onServiceConnected gives it to the
        // service.
        handler = new MessageHandler(this);
        registerUsbReceiver();
        USBReciver.addListener(this);
        // The binding completes asynchronously, so usbService stays null and writeText returns
        // false until onServiceConnected runs.
        startAndBindService(UsbService.class, serviceConnection, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        USBReciver.removeListener(this);
        unbindService(serviceConnection);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.info(tag, "onServiceConnected");
            usbService = ((UsbService.UsbBinder) service).getService();
            usbService.setHandler(handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.info(tag, "onServiceDisconnected");
            usbService = null;
        }
    };

    /**
     * Starts the service only when it is not already running, then binds with BIND_AUTO_CREATE; a
     * started service stays alive after onDestroy unbinds. Extras are copied with getString, so
     * only string values are passed on.
     */
    private void startAndBindService(Class<?> serviceClass, ServiceConnection serviceConnection, Bundle extras) {
        if (!UsbService.running) {
            Intent startService = new Intent(this, serviceClass);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, serviceClass);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean requestRssi(int rssi) {
        // Builds an AT command ending in CR LF, e.g. rssi -70 gives AT+RSSI=-70 followed by \r\n.
        StringBuilder sb=new StringBuilder().append("AT+RSSI").append("=").append(rssi).append("\r\n");
        return writeText(sb.toString());
    }

    /**
     * Falls back to the default charset if UTF-8 is unsupported and to an empty string for a null
     * array.
     */
    private String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Handles what UsbService posts: what 0 carries a byte[] chunk of serial data, 1 and 2 report
     * CTS and DSR changes as toasts; the activity is held weakly for those toasts.
     */
    class MessageHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        public MessageHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 串口数据
                    byte[] data = (byte[]) msg.obj;
                    // Only complete lines come back; a chunk without a newline yields null, which
                    // is passed to logMessage unchanged.
                    String sData = extractLine(data);
                    logMessage(sData);
                    break;
                case 1:
                    Activity actc = mActivity.get();
                    Toast.makeText(actc, "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Activity actd = mActivity.get();
                    Toast.makeText(actd, "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

}
