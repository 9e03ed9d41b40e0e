// Stand-in for the USB serial driver library's callback interfaces (not served by any registry).
package com.felhr.usbserial;

public interface UsbSerialInterface {

    /** Receives every block of bytes read from the device. */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    /** Told when the CTS line changes. */
    interface UsbCTSCallback {
        void onCTSChanged(boolean state);
    }

    /** Told when the DSR line changes. */
    interface UsbDSRCallback {
        void onDSRChanged(boolean state);
    }
}
