/*
 * Application entry point that keeps the application context in a static field and starts the
 * stats wrapper when the process starts.
 */
package com.xiaomi.systemdoctor.base;

import android.app.Application;
import android.content.Context;

import com.xiaomi.systemdoctor.analysis.MiStatsWrapper;

/**
 * The application. Keeps the application context for code that has none of its own.
 */
public class BaseApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so context() already works for anything that runs later in onCreate.
        sContext = getApplicationContext();
        MiStatsWrapper.initMiStats(this);
    }

    /**
     * Null until onCreate has run.
     */
    public static Context context() {
        return sContext;
    }
}
