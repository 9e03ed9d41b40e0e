/*
 * Parses raw beacon text off the caller's thread and turns each acceptable line into a
 * BeaconRecord. Records are filtered by an optional address whitelist and a distance limit, and
 * the kept ones are passed to a callback. When saving is enabled, the kept lines, each stamped
 * with the processing time, are appended to an hourly file under external storage. The single enum
 * constant holds the enable flags, the whitelist and the name of the last file written.
 */
package com.ralvatia.tz001slide.util;

import android.os.Build;
import android.os.Environment;

import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.TaskExecutor;
import com.ralvatia.tz001slide.beacon.BeaconRecord;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public enum DataCollector {

    INS;

    private String fileName;
    private String currentFilePath;
    /**
     * Read once when the enum constant is created; later changes go only through setEnabled.
     */
    private boolean enabled = Prefs.isSaveLog();
    private boolean filterEnabled = false;
    private ConcurrentHashMap<String, String> whitelist  = new ConcurrentHashMap<>();
    /**
     * A record is dropped when its computed distance exceeds this value; the comparison uses the
     * raw, unrounded result of rssiToDistance.
     */
    public int maxDistance = 1000;

    /**
     * Returns null while saving is disabled, and also before buildFilePath has run at least once.
     */
    public String getFileName() {
        if (enabled){
            return fileName;
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private boolean matchesFilter(String address){
        if(!filterEnabled){
            return true;
        }

        int cnt = whitelist == null ? 0 : whitelist.size();
        if(cnt == 0){
            return true;
        }

        // The address is upper-cased before the lookup, so only whitelist keys stored in upper
        // case can match.
        address = address == null ? "" : address.toUpperCase();
        if(whitelist.containsKey(address)){
            return true;
        }

        return false;
    }

    public void processData(final String data, final RecordCallback callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                String currentDate = DateUtil.formatTime("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis());
                StringBuilder fileData = new StringBuilder();

                try {
                    String[] lines = data.split("\r\n"); // min length 1

                    int counter = lines.length;
                    ArrayList<BeaconRecord> records = new ArrayList<>();

                    BeaconRecord record;
                    for (int i = 0; i < counter; i++) {
                        String line = lines[i].trim();
                        boolean containsVerticalBar = line.indexOf("|") != -1;
                        boolean containsComma = line.indexOf(",") != -1;

                        if (!containsVerticalBar && !containsComma) {
                            // not tz001 data
                            continue;
                        }

                        String[] fields = null;
                        // A line with both separators is split on commas last, so it must then
                        // have exactly four fields; a bar-only line needs at least five.
                        if (containsVerticalBar) {

                            fields = line.split("\\|");
                            if (fields.length < 5) {
                                continue;
                            }

                        }
                        if (containsComma) {
                            fields = line.split(",");
                            //ignore line when fields count not equal 4
                            if (fields.length != 4) {
                                continue;
                            }
                        }

                        //both leading fields must be MAC addresses
                        if (fields[0].length() != 17 || fields[1].length() != 17) {

                            continue;
                        }

                        record = new BeaconRecord(fields);

                        //filter devices
                        if(!matchesFilter(record.address)){
                            continue;
                        }

                        if(record.distance > maxDistance){
                            continue;
                        }

                        records.add(record);

                        // Only kept lines are saved: A|B|C|D|E becomes A|B|C|D|E|<time> followed
                        // by CRLF, where the time uses hour-of-day 1 to 24.
                        fileData.append(line);
                        fileData.append("|" + currentDate);
                        fileData.append("\r\n");
                    }

                    // The callback runs on the executor thread and can receive an empty list when
                    // no line was kept.
                    if (callback != null) {
                        callback.onRecords(records);
                    }

                    if(enabled){//write to file

                        // The path is rebuilt for every batch, so writes roll over to a new file
                        // each hour.
                        String filePath = buildFilePath();
                        try {
                            FileUtil.createFile(filePath);
                            appendToFile(filePath, fileData.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };

        TaskExecutor.INS.execute(runnable);

    }

    public String buildFilePath(){
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getPath());

        // The name combines the device name with month, day and 24-hour hour, giving one file per
        // device per hour under /tzData.
        fileName = "/tzData/" + Build.DEVICE + DateUtil.formatTime("_MM_dd_HH", System.currentTimeMillis()) + ".txt";
        currentFilePath = builder.append(fileName).toString();

        return currentFilePath;
    }

    public void setEnabled(boolean enabled) {

        this.enabled = enabled;
    }

    public  void appendToFile(String path, String msg) {

        if(msg == null){
            return;
        }
        // Opened in append mode and closed after each write, so successive batches accumulate in
        // the same hourly file.
        try (FileWriter fw = new FileWriter(path, true)) {

            fw.write(msg);

        }catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;

    }

    public void addToWhitelist(String name) {

        whitelist.put(name,name);
    }

    public void removeFromWhitelist(String name) {
        whitelist.remove(name);
    }

    public interface RecordCallback {
        void onRecords(ArrayList<BeaconRecord> records);
    }

}
