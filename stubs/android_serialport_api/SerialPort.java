// Stand-in for the serial port library (not served by any registry): opens the device file itself
// as a plain stream, with no native code, so the port keeps the line settings it already has.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SerialPort {
    private final File device;
    private final FileInputStream input;

    /** Throws IOException when the device file cannot be opened for reading. */
    public SerialPort(File device, int baudRate, int flags) throws IOException {
        this.device = device;
        this.input = new FileInputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    /** The device path. */
    public String getPath() {
        return device.getPath();
    }
}
