/*
 * Passes debug and error messages straight to android.util.Log, with the tag and text unchanged.
 */
package com.xiaomi.systemdoctor.util;

import android.util.Log;

public class LogUtil {

    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
