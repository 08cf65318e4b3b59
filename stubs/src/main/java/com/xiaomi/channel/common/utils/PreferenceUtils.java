// Stand-in for the messaging common-utils library class com.xiaomi.channel.common.utils.PreferenceUtils:
// settings kept in the app's default SharedPreferences.
package com.xiaomi.channel.common.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    public static long getSettingLong(Context context, String key, long def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
    }

    public static void setSettingLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void setSettingString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
