package com.ralvatia.tz001slide;

import android.app.Application;

import logging.LogBuilder;
import logging.LogSetup;

/**
 * One-time application set-up, run from MyApplication.onCreate.
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    private LogBuilder logBuilder;

    public static AppInitializer getInstance() {
        return instance;
    }

    /**
     * Logging is fully on in debug builds and off otherwise.
     */
    public void init(Application application) {
        logBuilder = LogSetup.create(application.getPackageName(), MyApplication.debug);
    }
}
