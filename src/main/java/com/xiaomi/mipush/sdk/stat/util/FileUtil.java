/*
 * File and network helpers for the stat code: the size of a file given by path, and an upload
 * batch size chosen from the active network.
 */
package com.xiaomi.mipush.sdk.stat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

public class FileUtil {

    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        // A missing path and a directory both count as size 0 instead of failing.
        return file.isFile() ? file.length() : 0;
    }

    /** Upload batch size: 100 rows on Wi-Fi, 50 on any other network or none. Never 0. */
    public static int getSuitableLimit(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 100;
        }
        return 50;
    }
}
