/*
 * Static wrapper over the MiStatInterface statistics SDK. It covers setup with the app id, key and
 * a default channel plus its exception catcher, page start and end recording, count events and
 * logging of the device id. MiStatException from setup and the page calls is caught and dropped,
 * so a statistics failure does not reach callers. recordCountEvent and getDeviceId call straight
 * through.
 */
package com.xiaomi.systemdoctor.analysis;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatException;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.systemdoctor.AppContext;

public class MiStatsWrapper {
    private static final String CHANNEL_DEFAULT = "default";

    public static final String STATS_APP_ID = "YOUR_STATS_APP_ID";
    public static final String STATS_APP_KEY = "YOUR_STATS_APP_KEY";
    public static final String CATEGORY_NAME = "com.xiaomi.systemdoctor.page";
    public static final String OWNER_VERSION_UPDATE = "ownr_version";

    public static final String DIAGNOSTIC_POWER = "diagnostic_power";
    public static final String DIAGNOSTIC_NETWORK = "diagnostic_network";
    public static final String MONITOR_POWER = "monitor_power";
    public static final String MONITOR_CPU = "monitor_cpu";
    public static final String MONITOR_NETWORK = "monitor_network";
    public static final String SYNTHETICAL_THERMAL = "systhetical_thermal";
    public static final String SYNTHETICAL_RANK = "systhetical_rank";
    public static final String SYNTHETICAL_CPU = "systhetical_cpu";
    public static final String SYNTHETICAL_STATISTICAS = "synthetical_statistics";

    public static void initMiStats(Context context) {
        try {
            MiStatInterface.initialize(context, STATS_APP_ID, STATS_APP_KEY, CHANNEL_DEFAULT);
            MiStatInterface.enableExceptionCatcher(true);
        } catch (MiStatException e) {

        }
    }

    /**
     * Paired with recordPageEnd, which takes no page name.
     */
    public static void recordPageStart(Context context, String name) {
        try {
            MiStatInterface.recordPageStart(context, name);
        } catch (MiStatException e) {

        }
    }

    public static void recordPageEnd() {
        try {
            MiStatInterface.recordPageEnd();
        } catch (MiStatException e) {

        }
    }

    public static void recordCountEvent(String name, String event) {
        MiStatInterface.recordCountEvent(name, event);
    }

    /**
     * Returns nothing; the id is only written to the debug log, and only when AppContext.DEBUG is
     * set.
     */
    public static void getDeviceId(Context context) {
        String id = MiStatInterface.getDeviceID(context);
        if (AppContext.DEBUG) {
            Log.d("MiStatsWrapper", "deviceID : " + id);
        }
    }
}
