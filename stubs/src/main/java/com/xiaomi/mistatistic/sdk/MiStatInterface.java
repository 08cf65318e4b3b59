// Stand-in for the statistics SDK class com.xiaomi.mistatistic.sdk.MiStatInterface: records page visits,
// count events and uncaught exceptions in memory (nothing is uploaded) so a run can read them.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MiStatInterface {
    /** "name:durationMs" for every closed page. */
    public static final List<String> PAGES = Collections.synchronizedList(new ArrayList<String>());
    /** "category:key" for every count event. */
    public static final List<String> COUNT_EVENTS = Collections.synchronizedList(new ArrayList<String>());
    /** Uncaught exceptions seen while the catcher is on. */
    public static final List<Throwable> EXCEPTIONS = Collections.synchronizedList(new ArrayList<Throwable>());

    private static Context sContext;
    private static String sCurrentPage;
    private static long sPageStart;
    private static boolean sCatcherInstalled;
    private static volatile boolean sCatch;

    public static synchronized void initialize(Context context, String appId, String appKey, String channel)
            throws MiStatException {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new MiStatException("context, appId and appKey are required");
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void enableExceptionCatcher(boolean enable) throws MiStatException {
        checkInitialized();
        sCatch = enable;
        if (enable && !sCatcherInstalled) {
            sCatcherInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                if (sCatch) {
                    EXCEPTIONS.add(e);
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            });
        }
    }

    /** Starting a page while another is open closes the open one first. */
    public static synchronized void recordPageStart(Context context, String pageName) throws MiStatException {
        checkInitialized();
        if (TextUtils.isEmpty(pageName)) {
            throw new MiStatException("page name is required");
        }
        if (sCurrentPage != null) {
            recordPageEnd();
        }
        sCurrentPage = pageName;
        sPageStart = SystemClock.elapsedRealtime();
    }

    public static synchronized void recordPageEnd() throws MiStatException {
        checkInitialized();
        if (sCurrentPage == null) {
            throw new MiStatException("recordPageEnd without recordPageStart");
        }
        PAGES.add(sCurrentPage + ":" + (SystemClock.elapsedRealtime() - sPageStart));
        sCurrentPage = null;
    }

    /** Dropped before initialize. */
    public static void recordCountEvent(String category, String key) {
        if (sContext != null && !TextUtils.isEmpty(key)) {
            COUNT_EVENTS.add(category + ":" + key);
        }
    }

    /** ANDROID_ID, or a random id kept in the SDK's preferences when the device has none. */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences("mistat_sdk", Context.MODE_PRIVATE);
        synchronized (MiStatInterface.class) {
            id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).commit();
            }
        }
        return id;
    }

    private static void checkInitialized() throws MiStatException {
        if (sContext == null) {
            throw new MiStatException("initialize has not been called");
        }
    }
}
