// Stand-in for the vendor system SDK class com.xiaomi.android.system.Device: device model and OS build
// version for the header rows.
package com.xiaomi.android.system;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;

public class Device {
    private static Device sInstance;

    private Device() {
    }

    public static synchronized Device getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Device();
        }
        return sInstance;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceVersion() {
        return SystemProperties.get("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
    }
}
