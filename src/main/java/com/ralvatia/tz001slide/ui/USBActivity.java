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
    private byte[] pByes = null;

    private String extractLine(byte[] original) {
        if (original == null) return null;
        System.currentTimeMillis();
        String tmp = null;
        int orignalLen = original == null ? 0 : original.length;
        int tmPceLen = pByes == null ? 0 : pByes.length;
        int containIndex = -1;
        for (int i = orignalLen - 1; i >= 0; i--) {
            if (original[i] == '\n') {
                containIndex = i;
                break;
            }
        }
        if (tmPceLen == 0 && containIndex == orignalLen) {
            tmp = decodeUtf8(original);
        } else if (containIndex >= 0) {
            // [pByes][containBytes]
            // [0, containIndex + 1)
            byte[] all;
            all = new byte[containIndex + 1 + tmPceLen];
            if (tmPceLen > 0) {
                System.arraycopy(pByes, 0, all, 0, tmPceLen);
            }
            System.arraycopy(original, 0, all, tmPceLen, containIndex + 1);
            tmp = decodeUtf8(all);
        }
        if (containIndex >= 0) {
            // 去掉containBytes的前面
            pByes = new byte[orignalLen - 1 - containIndex];
            pByes = Arrays.copyOfRange(original, containIndex + 1, orignalLen);
        } else {
            byte[] tmpByte = new byte[orignalLen + tmPceLen];
            if (tmPceLen > 0) {
                System.arraycopy(pByes, 0, tmpByte, 0, tmPceLen);
            }
            System.arraycopy(original, 0, tmpByte, tmPceLen, orignalLen);
            pByes = tmpByte;
        }
        return tmp;
    }

    /*
     * Notifications from UsbService will be received here.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (arg1.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    Toast.makeText(arg0, "USB Ready", Toast.LENGTH_SHORT).show();

                    logOpenStatus(false);
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    Toast.makeText(arg0, "USB Permission not granted", Toast.LENGTH_SHORT).show();
                    if (usbService != null)
                        logOpenStatus(true);
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    Toast.makeText(arg0, "NO USB connected", Toast.LENGTH_SHORT).show();
                    if (usbService != null)
                        usbService.setDevice(null);
                    logOpenStatus(true);

                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    Toast.makeText(arg0, "USB disconnected", Toast.LENGTH_SHORT).show();
                    logOpenStatus(true);

                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    Toast.makeText(arg0, "USB device not supported", Toast.LENGTH_SHORT).show();
                    logOpenStatus(true);

                    break;
            }
        }
    };

    protected void logOpenStatus(boolean status) {
        LogUtil.info(tag, "是否打开 - " + !status);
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
        registerReceiver(usbReceiver, filter);
    }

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
        handler = new MessageHandler(this);
        registerUsbReceiver();
        USBReciver.addListener(this);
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
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            LogUtil.info(tag, "onServiceConnected");
            usbService = ((UsbService.UsbBinder) arg1).getService();
            usbService.setHandler(handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.info(tag, "onServiceDisconnected");
            usbService = null;
        }
    };

    private void startAndBindService(Class<?> service1, ServiceConnection serviceConnection, Bundle extras) {
        if (!UsbService.running) {
            Intent startService = new Intent(this, service1);
            if (extras != null && !extras.isEmpty()) {
                for (String key : extras.keySet()) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent bindingIntent = new Intent(this, service1);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected boolean requestRssi(int type) {
        StringBuilder sb=new StringBuilder().append("AT+RSSI").append("=").append(type).append("\r\n");
        return writeText(sb.toString());
    }

    private String decodeUtf8(byte[] bytes) {
        try {
            return new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        } catch (NullPointerException e) {
            return "";
        }
    }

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
