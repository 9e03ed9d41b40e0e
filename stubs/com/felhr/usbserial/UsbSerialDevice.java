// Stand-in for the USB serial driver library's device base class (not served by any registry):
// picks a driver for a device and states the calls UsbService makes on it.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public abstract class UsbSerialDevice {

    /**
     * Returns a driver for the first interface that has a bulk IN and a bulk OUT endpoint, or null
     * when the device has none.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface usbInterface = device.getInterface(n);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new CDCSerialDevice(connection, usbInterface, in, out);
            }
        }
        return null;
    }

    /** Opens the device; true when it is ready for reading and writing. */
    public abstract boolean open();

    /** Closes the device. */
    public abstract void close();

    /** Writes the bytes to the device. */
    public abstract void write(byte[] buffer);

    /** Baud rate. */
    public abstract void setBaudRate(int baudRate);

    /** Data bits. */
    public abstract void setDataBits(int dataBits);

    /** Stop bits. */
    public abstract void setStopBits(int stopBits);

    /** Parity. */
    public abstract void setParity(int parity);

    /** Flow control. */
    public abstract void setFlowControl(int flowControl);

    public abstract void read(UsbSerialInterface.UsbReadCallback readCallback);

    public abstract void getCTS(UsbSerialInterface.UsbCTSCallback ctsCallback);

    public abstract void getDSR(UsbSerialInterface.UsbDSRCallback dsrCallback);
}
