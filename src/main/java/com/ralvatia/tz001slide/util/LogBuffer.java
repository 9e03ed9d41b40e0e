/*
 * Collects appended text in one shared builder and hands the whole accumulated text to
 * LocationUploader once the interval has passed since the last upload. Uploads are triggered only
 * by append calls, never by a timer.
 */
package com.ralvatia.tz001slide.util;

import com.ralvatia.tz001slide.Prefs;
import com.ralvatia.tz001slide.http.LocationUploader;

/**
 * Buffers data and uploads it at most once per interval.
 */
public enum  LogBuffer {

    INSTANCE;

    private StringBuilder buffer ;

    private long lastFlush = 0;
    private long intervalMillis = 5000;

    LogBuffer() {

        intervalMillis = Prefs.getPostTime() * 1000;
    }

    public void setIntervalSeconds(int intervalSeconds) {
        this.intervalMillis = intervalSeconds * 1000;
    }

    public void append(String data){
        if(buffer == null){
            buffer = new StringBuilder();
        }

        if(data != null){
            buffer.append(data);
        }

        // Because lastFlush starts at 0, the first append uploads immediately.
        if(System.currentTimeMillis() - lastFlush < intervalMillis){

            return;
        }

        LocationUploader.getInstance().upload(buffer.toString());

        lastFlush = System.currentTimeMillis();

        buffer = new StringBuilder();

    }
}
