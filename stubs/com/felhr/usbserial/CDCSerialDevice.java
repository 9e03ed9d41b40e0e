// Stand-in for the USB serial driver library's CDC driver (not served by any registry): once the
// read callback is set, reads the bulk IN endpoint with UsbRequest on its own thread; writes with
// bulkTransfer, and sends the line settings as a CDC SET_LINE_CODING request. It reports no CTS/DSR
// changes.
package com.felhr.usbserial;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CDCSerialDevice extends UsbSerialDevice {
    private static final int SET_LINE_CODING = 0x20;
    private static final int WRITE_TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;
    private volatile UsbSerialInterface.UsbReadCallback readCallback;
    private UsbRequest request;
    private volatile Thread readThread;

    CDCSerialDevice(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = in;
        this.outEndpoint = out;
    }

    @Override
    public boolean open() {
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            return false;
        }
        request = new UsbRequest();
        return request.initialize(connection, inEndpoint);
    }

    @Override
    public void close() {
        readThread = null;
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    @Override
    public void write(byte[] buffer) {
        connection.bulkTransfer(outEndpoint, buffer, buffer.length, WRITE_TIMEOUT);
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        sendLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        sendLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        sendLineCoding();
    }

    /** CDC has no flow-control request: the setting is accepted and not sent. */
    @Override
    public void setFlowControl(int flowControl) {
    }

    /** Reading starts here, so nothing that the device sends before is lost. */
    @Override
    public void read(UsbSerialInterface.UsbReadCallback readCallback) {
        this.readCallback = readCallback;
        if (readThread != null) {
            return;
        }
        readThread = new Thread("usb-serial-read") {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                while (readThread == this) {
                    buffer.clear();
                    if (!request.queue(buffer, buffer.capacity()) || connection.requestWait() != request) {
                        break;
                    }
                    if (buffer.position() > 0) {
                        CDCSerialDevice.this.readCallback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                }
                request.close();
            }
        };
        readThread.start();
    }

    @Override
    public void getCTS(UsbSerialInterface.UsbCTSCallback ctsCallback) {
    }

    @Override
    public void getDSR(UsbSerialInterface.UsbDSRCallback dsrCallback) {
    }

    /** CDC line coding: baud rate (little endian), stop bits (0 = 1, 2 = 2), parity, data bits. */
    private void sendLineCoding() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, SET_LINE_CODING, 0, usbInterface.getId(), coding, coding.length, WRITE_TIMEOUT);
    }
}
