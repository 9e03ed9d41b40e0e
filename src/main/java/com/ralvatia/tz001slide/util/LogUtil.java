/*
 * Thin wrappers over android.util.Log; only warnAndSave also appends the message, without its tag,
 * to a per-day file under external storage.
 */
package com.ralvatia.tz001slide.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    private static String getLogFilePath() {
        // The key holds month and day but no year, so the same calendar day in different years
        // maps to one file.
        String timeKey = DateUtil.formatTime("_MM_dd_", System.currentTimeMillis());
        String fileName =Environment.getExternalStorageDirectory() +"/isentech/wifiad" + timeKey + ".log";

        try {
            // The file is created on every write, and a failure here is only logged; FileWriter
            // then tries the path anyway.
            FileUtil.createFile(fileName);
        } catch (IOException e) {

            Log.e("TAG", "crearteFile fail," + e.getMessage());
            e.printStackTrace();
        }
        return fileName;
    }

    public static void info(String TAG, String msg) {
        Log.i(TAG, msg);
    }

    public static void warnAndSave(String tag, String msg) {
        Log.w(tag,msg);
        writeToFile(tag, msg);
    }

    public static void verbose(String TAG, String msg) {
        Log.v(TAG, msg);
    }
    public static void warn(String TAG, String msg) {
        Log.w(TAG, msg);
    }

    private static void writeToFile(String tag, String msg) {

        String logMsg = msg + "\r\n";
        String fileName = getLogFilePath();
        try (FileWriter fw = new FileWriter(fileName, true)) {
            fw.write(logMsg);
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    public static void debug(String TAG, String msg) {
        Log.d(TAG, msg);
    }
}
