// Stand-in for the push common-utils logger com.xiaomi.channel.commonutils.logger.MyLog (android.util.Log).
package com.xiaomi.channel.commonutils.logger;

import android.util.Log;

public class MyLog {
    private static final String TAG = "MyLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
