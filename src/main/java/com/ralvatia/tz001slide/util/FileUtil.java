package com.ralvatia.tz001slide.util;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Creates the file and its missing parent folders. An existing file is left as it is.
     */
    public static void createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        file.createNewFile();
    }
}
