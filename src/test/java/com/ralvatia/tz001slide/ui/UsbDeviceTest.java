/*
 * Robolectric tests for the USB serial side. A fake UsbDevice is registered with the shadow
 * UsbManager before the launcher starts, and idling the main looper 500 ms lets the activity's
 * delayed automatic open run. Bytes are then pushed into the shadow connection as if the device
 * sent them. Private fields of Host.usbService (connection, driver, receiver, device, listeners)
 * are read by reflection to check what was opened and released. The tests cover the scan list, the
 * button and status texts, toasts, the distance dialog's outgoing command, and permission grant,
 * detach and destroy.
 */
package com.ralvatia.tz001slide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.felhr.usbserial.UsbSerialInterface;
import com.isentech.tz001.R;
import com.ralvatia.tz001slide.Host;
import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.adapter.ScanResultAdapter;
import com.ralvatia.tz001slide.beacon.BeaconRecord;
import com.ralvatia.tz001slide.util.DataCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceTest {
    /**
     * Pipe-separated fields ending in CRLF. The tests expect the second field as the row's
     * address, -60 as its rssi and 4.4 as its distance text.
     */
    static final String LINE = "AA:BB:CC:DD:EE:01|11:22:33:44:55:66|77:88:99:AA:BB:CC|-60|X\r\n";

    /** A device with the given ids; withEndpoints gives it a bulk IN (packet size 1) and OUT pair. */
    static UsbDevice device(int vendorId, int productId, boolean withEndpoints) {
        // One vendor-specific (class 0xFF) interface. Without endpoints the driver cannot serve
        // the device, which the unsupported-device test uses.
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", 0xFF, 0, 0);
        // 0x81 has the IN direction bit set and 0x02 is OUT, both bulk; their packet sizes are 1
        // and 64.
        usbInterface.setEndpoints(withEndpoints ? new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)} : new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The builder's serial reader answers every query with "1".
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xFF, 0, 0, "maker", "serial", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * Registers the device, with or without permission, before launch so the start finds it; null
     * launches with nothing attached.
     */
    static SlideActivity startWith(UsbDevice device, boolean permission) throws Exception {
        if (device != null) {
            UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
            shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        }
        SlideActivity activity = (SlideActivity) Host.startLauncher().get();
        // the automatic open, 500 ms after the start
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the driver reads, then feeds the bytes as the device would send them. */
    static void deviceSends(String data) throws Exception {
        UsbDeviceConnection connection = (UsbDeviceConnection) field(Host.usbService, "usbConnection");
        final boolean[] sent = {false};
        // The shadow connection throws IllegalStateException until the driver has a read pending,
        // so the write is retried inside waitFor. The one-element array carries the result out of
        // the lambda.
        Host.waitFor("the driver's read request", () -> {
            try {
                shadowOf(connection).writeIncomingData(data.getBytes(StandardCharsets.UTF_8));
                sent[0] = true;
            } catch (IllegalStateException notYet) {
                sent[0] = false;
            }
            return sent[0];
        });
    }

    /**
     * The adapter behind the RecyclerView lv.
     */
    static ScanResultAdapter scanList(SlideActivity activity) {
        return (ScanResultAdapter) ((RecyclerView) activity.findViewById(R.id.lv)).getAdapter();
    }

    /** The automatic open finds and opens the device; its lines reach the scan list. */
    @Test
    public void openedDeviceFillsTheScanList() throws Exception {
        // With permission, the button offers closing and the status shows the opening text before
        // any data.
        SlideActivity activity = startWith(device(6790, 29987, true), true);
        assertEquals("正在打开设备", Host.text(activity, R.id.empty));
        assertEquals("关闭", Host.text(activity, R.id.open));

        deviceSends(LINE);
        Host.waitFor("a row", () -> scanList(activity).getDataCount() == 1);

        BeaconRecord first = scanList(activity).getItem(0);
        assertEquals("11:22:33:44:55:66", first.address);
        assertEquals(-60, first.rssi);
        assertEquals("4.4", first.distanceText);
        assertEquals("打开成功,正在收集数据", Host.text(activity, R.id.empty));
        // Measured and laid out so the first row is bound and its num and mac views exist.
        RecyclerView list = activity.findViewById(R.id.lv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("0", Host.text(activity, R.id.num));
        assertEquals("11:22:33:44:55:66", Host.text(activity, R.id.mac));

        // the button now closes
        Host.click(activity, R.id.open);
        // After closing, the status and button go back to their closed texts.
        assertEquals("已关闭", Host.text(activity, R.id.empty));
        assertEquals("打开", Host.text(activity, R.id.open));
    }

    /** Without permission the service asks, and the grant opens the device. */
    @Test
    public void permissionGrantOpensTheDevice() throws Exception {
        // Without permission, no connection is opened at start.
        SlideActivity activity = startWith(device(4292, 60000, true), false);
        assertNull(field(Host.usbService, "usbConnection"));

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The service's own device is re-added with permission, and the granted broadcast is sent
        // as the system would.
        shadowOf(usbManager).addOrUpdateUsbDevice((UsbDevice) field(Host.usbService, "device"), true);
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowToast.showedToast("USB Ready"));
        assertNotNull(field(Host.usbService, "usbConnection"));
        assertEquals("关闭", Host.text(activity, R.id.open));
    }

    /** No device, and a supported device that the driver can't serve. */
    @Test
    public void missingOrUnsupportedDeviceLeavesItClosed() throws Exception {
        // With nothing attached, the start shows the no-device text and toast, and the button
        // stays on open.
        SlideActivity activity = startWith(null, false);
        assertEquals("未检测到设备", Host.text(activity, R.id.empty));
        assertTrue(ShadowToast.showedToast("NO USB connected"));
        assertEquals("打开", Host.text(activity, R.id.open));

        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // A device without endpoints: open leads to the not-supported broadcast, and the service
        // keeps no device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device(6790, 29987, false), true);
        Host.click(activity, R.id.open);
        Host.waitFor("the not-supported broadcast", () -> ShadowToast.showedToast("USB device not supported"));
        assertNull(Host.usbService.getDevice());
        assertEquals("未检测到设备", Host.text(activity, R.id.empty));
    }

    /** Confirm applies the seek bar's distance and sends it to the device; cancel does not. */
    @Test
    public void signalDialogSetsTheScanDistance() throws Exception {
        SlideActivity activity = startWith(device(6790, 29987, true), true);
        deviceSends(LINE);
        UsbDeviceConnection connection = (UsbDeviceConnection) field(Host.usbService, "usbConnection");
        InputStream written = shadowOf(connection).getOutgoingDataStream();

        // The second click shows the same dialog object, so the first lookup still refers to it.
        Host.click(activity, R.id.menu_signal);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
        // Cancel leaves the shown distance at 100.
        dialog.findViewById(R.id.cancle).performClick();
        assertEquals("100米", Host.text(activity, R.id.signalDesc));

        Host.click(activity, R.id.menu_signal);
        ((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(30);
        // Confirm stores 30 in the prefs and the collector, shows it, and writes a command to the
        // device.
        dialog.findViewById(R.id.confirm).performClick();

        assertEquals("30米", Host.text(activity, R.id.signalDesc));
        assertEquals(30, Prefs.getScanDistance());
        assertEquals(30, DataCollector.INS.maxDistance);
        byte[] expected = "AT+RSSI=-85\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] got = new byte[expected.length];
        int read = 0;
        // read may return fewer bytes than asked, so it loops until the whole command has arrived.
        while (read < got.length) {
            read += written.read(got, read, got.length - read);
        }
        assertEquals("AT+RSSI=-85\r\n", new String(got, StandardCharsets.UTF_8));
    }

    /** A destroyed service lets go of its receiver and closes the driver. */
    @Test
    public void destroyedServiceReleasesReceiverAndDriver() throws Exception {
        startWith(device(6790, 29987, true), true);
        deviceSends(LINE);
        // Kept before onDestroy so its absence from the registered receivers can be checked by
        // identity.
        Object receiver = field(Host.usbService, "usbReceiver");
        // Called directly, outside the lifecycle, to check only its release steps.
        Host.usbService.onDestroy();
        assertNull(field(Host.usbService, "serialDriver"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver == receiver));
    }

    /** The manifest receiver passes detach to the activity, which closes and clears the device. */
    @Test
    public void detachClosesAndClearsTheDevice() throws Exception {
        SlideActivity activity = startWith(device(6790, 29987, true), true);
        deviceSends(LINE);

        // Attach and detach arrive as ordinary broadcasts; idling the looper delivers them.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("插入设备"));

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("已经移除设备"));
        // Detach leaves the service with no device and the button on open.
        assertNull(Host.usbService.getDevice());
        assertEquals("打开", Host.text(activity, R.id.open));
    }

    /** The driver's CTS and DSR callbacks become the handler's toasts. */
    @Test
    public void ctsAndDsrChangesShowToasts() throws Exception {
        startWith(device(6790, 29987, true), true);
        ((UsbSerialInterface.UsbCTSCallback) field(Host.usbService, "ctsListener")).onCTSChanged(true);
        ((UsbSerialInterface.UsbDSRCallback) field(Host.usbService, "dsrListener")).onDSRChanged(false);
        // The listeners were called directly; their toasts come from posted handler messages,
        // which idling delivers.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("CTS_CHANGE"));
        assertTrue(ShadowToast.showedToast("DSR_CHANGE"));
    }
}
