// Stand-in for the serial port library's device finder (not served by any registry): lists the
// device files of every serial driver that /proc/tty/drivers names.
package android_serialport_api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    private final File driversFile = new File("/proc/tty/drivers");
    private final File devFolder = new File("/dev");

    /** Paths of the existing serial device files, e.g. /dev/ttyS0. */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        File[] devices = devFolder.listFiles();
        if (devices == null) {
            return new String[0];
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(driversFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "name  /dev/prefix  major  minors  type"
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                String prefix = new File(fields[1]).getName();
                for (File device : devices) {
                    if (device.getName().startsWith(prefix) && !paths.contains(device.getPath())) {
                        paths.add(device.getPath());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return paths.toArray(new String[0]);
    }
}
