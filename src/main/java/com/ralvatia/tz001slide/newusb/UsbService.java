/*
 * Runs as a bound service that looks for a USB serial adapter matching one of two vendor and
 * product id pairs, gets permission for it, opens it on a worker thread and passes received data
 * and line-state changes to a client Handler. A client binds, reaches the instance through
 * UsbBinder.getService, calls setHandler and then findUsbDevice, and sends bytes with write.
 * Permission replies, attach and detach events come back through usbReceiver, which opens,
 * searches again or closes. Progress is reported only through broadcasts such as NO_USB, USB_READY
 * and USB_DISCONNECTED. The fields device, usbConnection, serialDriver and driverReady are shared
 * by the receiver, the worker thread and the public methods.
 */
package com.ralvatia.tz001slide.newusb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.ralvatia.tz001slide.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbService extends Service {
    /**
     * Set true in onCreate and false in onDestroy, so code that holds no binding can test whether
     * the service instance exists.
     */
    public static boolean running;
    private Context context;
    private UsbDevice device;
    private UsbSerialDevice serialDriver;
    private UsbDeviceConnection usbConnection;
    private UsbManager usbManager;
    /**
     * Gates the Log.i calls in openDevice and closeDriver; nothing in this class sets it to true.
     */
    private boolean debugLog = false;
    private IBinder binder = new UsbBinder();
    private String logTag = "UsbService";
    private Handler handler;
    /**
     * Each chunk the driver reads is forwarded as message what=0 with the byte array as obj;
     * chunks are dropped while no handler is set.
     */
    private UsbSerialInterface.UsbReadCallback readListener = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {
            try {
                if (UsbService.this.handler != null) {
                    UsbService.this.handler.obtainMessage(0, bytes).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Message what=1 carries no state, so the Handler learns only that CTS changed, not its new
     * level.
     */
    private UsbSerialInterface.UsbCTSCallback ctsListener = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            if (UsbService.this.handler != null) {
                UsbService.this.handler.obtainMessage(1).sendToTarget();
            }
        }
    };
    /**
     * Message what=2 likewise carries no DSR level.
     */
    private UsbSerialInterface.UsbDSRCallback dsrListener = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            if (UsbService.this.handler != null) {
                UsbService.this.handler.obtainMessage(2).sendToTarget();
            }
        }
    };
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action is the reply to the PendingIntent built in requestUsbPermission; a grant
            // opens the device, and a refusal only sends the NOT_GRANTED broadcast.
            if (intent.getAction().equals("com.android.example.USB_PERMISSION")) {
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
                    UsbService.this.openDevice();
                    return;
                }
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // An attach while a driver is ready is ignored, so an open adapter is not replaced
                // by a newly attached one.
                if (!UsbService.this.driverReady) {
                    UsbService.this.findUsbDevice();
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // The disconnect broadcast goes out before closeDriver; closeDriver keeps device,
                // so it stays set after the detach.
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                UsbService.this.closeDriver();
            }
        }
    };
    /**
     * True only from a successful serialDriver.open() in DriverInitThread until the next
     * closeDriver; decides whether closeDriver closes the driver or only the raw connection.
     */
    private boolean driverReady = false;

    /**
     * Clients in the same process cast the IBinder from onBind to this type and call getService to
     * reach the service object directly.
     */
    public class UsbBinder extends Binder {
        public UsbBinder() {
        }

        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        // Kept so DriverInitThread can send its broadcasts.
        this.context = this;
        this.driverReady = false;
        running = true;
        // The receiver is registered before any device is opened, so a permission reply or detach
        // cannot arrive unheard.
        registerUsbReceiver();
        this.usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        unregisterReceiver(this.usbReceiver);
        closeDriver();
    }

    /**
     * Needs device already set; the user's answer comes back to usbReceiver, which calls
     * openDevice on a grant.
     */
    private void requestUsbPermission() {
        LogUtil.info(this.logTag, "申请权限 ");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        this.usbManager.requestPermission(this.device, pendingIntent);
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(this.usbReceiver, filter);
    }

    /**
     * Picks the first supported entry in HashMap iteration order, which is unspecified, and stops
     * there. A true result means a supported device was found, not that it is open, since opening
     * is asynchronous or waits for permission; an empty list and a list with no match both
     * broadcast NO_USB and return false.
     */
    public boolean findUsbDevice() {
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            boolean deviceFounded = false;
            Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                Map.Entry<String, UsbDevice> entry = iterator.next();
                this.device = entry.getValue();
                int deviceVID = this.device.getVendorId();
                int devicePID = this.device.getProductId();
                if (isSupportedDevice(deviceVID, devicePID)) {
                    deviceFounded = true;
                    if (!this.usbManager.hasPermission(this.device)) {
                        requestUsbPermission();
                    } else {
                        openDevice();
                    }
                    break;
                }
            }
            if (!deviceFounded) {
                sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
            }
            return deviceFounded;
        }
        sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
        return false;
    }

    public UsbDevice getDevice() {
        return this.device;
    }

    /**
     * Returns true once the connection is opened and DriverInitThread started; the result
     * broadcast follows later. Without permission it asks and returns false, and a grant calls
     * this method again through usbReceiver.
     */
    public boolean openDevice() {
        UsbDevice usbDevice = this.device;
        if (usbDevice == null) {
            return false;
        }
        if (this.debugLog) {
            Log.i(this.logTag, "openDevice ..");
        }
        if (this.usbManager.hasPermission(this.device)) {
            this.usbConnection = this.usbManager.openDevice(usbDevice);
            // Driver creation and open() run off the caller's thread, which is the main thread
            // when called from usbReceiver.
            new DriverInitThread().start();
            return true;
        }
        requestUsbPermission();
        return false;
    }

    /**
     * Exactly one broadcast results: USB_NOT_SUPPORTED (the device is cleared), USB_READY,
     * ACTION_CDC_DRIVER_NOT_WORKING for a CDC driver, or ACTION_USB_DEVICE_NOT_WORKING.
     */
    private class DriverInitThread extends Thread {
        private DriverInitThread() {
        }

        @Override
        public void run() {
            try {
                // An exception is only printed; serialDriver then keeps its earlier value and,
                // when that is null, leads to USB_NOT_SUPPORTED.
                UsbService.this.serialDriver = UsbSerialDevice.createUsbSerialDevice(UsbService.this.device, UsbService.this.usbConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (UsbService.this.serialDriver == null) {
                Intent intent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
                UsbService.this.context.sendBroadcast(intent);
                // device is still set here, so setDevice runs closeDriver first, which closes the
                // raw connection because driverReady is false.
                UsbService.this.setDevice(null);
            } else if (UsbService.this.serialDriver.open()) {
                // Set before configuring so a later attach event no longer starts a search.
                UsbService.this.driverReady = true;
                // Port settings: 115200 baud, 8 data bits, 1 stop bit, parity and flow control
                // both given the value 0.
                UsbService.this.serialDriver.setBaudRate(115200);
                UsbService.this.serialDriver.setDataBits(8);
                UsbService.this.serialDriver.setStopBits(1);
                UsbService.this.serialDriver.setParity(0);
                UsbService.this.serialDriver.setFlowControl(0);
                // Registers the three listeners that turn driver events into Handler messages.
                UsbService.this.serialDriver.read(UsbService.this.readListener);
                UsbService.this.serialDriver.getCTS(UsbService.this.ctsListener);
                UsbService.this.serialDriver.getDSR(UsbService.this.dsrListener);
                Intent intent2 = new Intent("com.felhr.connectivityservices.USB_READY");
                UsbService.this.context.sendBroadcast(intent2);
            } else if (UsbService.this.serialDriver instanceof CDCSerialDevice) {
                Intent intent3 = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                UsbService.this.context.sendBroadcast(intent3);
            } else {
                Intent intent4 = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                UsbService.this.context.sendBroadcast(intent4);
            }
        }
    }

    /**
     * Bytes written while serialDriver is null, before setup or after closeDriver, are dropped
     * without error.
     */
    public void write(byte[] buffer) {
        UsbSerialDevice driver = this.serialDriver;
        if (driver != null) {
            driver.write(buffer);
        }
    }

    /**
     * Returns false only when no device is set, otherwise true. The driver is closed if it became
     * ready, else the connection alone. device is kept.
     */
    public boolean closeDriver() {
        if (this.device == null) {
            return false;
        }
        if (this.debugLog) {
            Log.i(this.logTag, "closeDriver ..");
        }
        if (this.driverReady) {
            this.serialDriver.close();
            this.serialDriver = null;
        } else if (this.usbConnection != null) {
            this.usbConnection.close();
        }
        this.driverReady = false;
        return !this.driverReady;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Any driver for the current device is closed before the reference is replaced; passing null
     * is how DriverInitThread drops an unsupported device.
     */
    public void setDevice(UsbDevice device) {
        if (this.device != null) {
            closeDriver();
        }
        this.device = device;
    }

    /**
     * Exactly two fixed vendor and product id pairs are accepted; any other combination returns
     * false.
     */
    private boolean isSupportedDevice(int vendorId, int productId) {
        if (vendorId == 4292 && productId == 60000) {
            return true;
        }
        return vendorId == 6790 && productId == 29987;
    }
}
