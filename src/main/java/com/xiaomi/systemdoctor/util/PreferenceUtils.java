/*
 * Reads or writes one SharedPreferences key per call. getPreferences opens a named private file
 * and getDefaultPreferences opens the app's default one. Each setter opens its own editor and
 * commits with apply, so reads see the new value at once while the disk write happens in the
 * background.
 */
package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes SharedPreferences. prefName names the file; the overloads without it use the
 * app's default preferences file.
 */
public class PreferenceUtils {

    private PreferenceUtils() {
    }

    private static SharedPreferences getPreferences(Context context, String prefName) {
        // MODE_PRIVATE: only this app's uid can open the file.
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isExists(Context context, String prefName, String key) {
        // True once the key has been written, even if the stored value equals what a getter's
        // default would be.
        return getPreferences(context, prefName).contains(key);
    }

    public static boolean getBooleanValue(Context context, String prefName, String key, boolean defValue) {
        // Returns defValue when the key is missing. A key stored with another type makes
        // SharedPreferences throw ClassCastException.
        return getPreferences(context, prefName).getBoolean(key, defValue);
    }

    public static void setBooleanValue(Context context, String prefName, String key, boolean value) {
        getPreferences(context, prefName).edit().putBoolean(key, value).apply();
    }

    public static String getStringValue(Context context, String prefName, String key, String defValue) {
        return getPreferences(context, prefName).getString(key, defValue);
    }

    public static void setStringValue(Context context, String prefName, String key, String value) {
        getPreferences(context, prefName).edit().putString(key, value).apply();
    }

    public static long getLongValue(Context context, String prefName, String key, long defValue) {
        return getPreferences(context, prefName).getLong(key, defValue);
    }

    /**
     * Reads the default file, so a value written with the named-file overload under the same key
     * is not seen here.
     */
    public static long getLongValue(Context context, String key, long defValue) {
        return getDefaultPreferences(context).getLong(key, defValue);
    }

    public static void setLongValue(Context context, String prefName, String key, long value) {
        getPreferences(context, prefName).edit().putLong(key, value).apply();
    }

    /**
     * Writes to the default file; it pairs with the three-argument getLongValue, not the
     * named-file one.
     */
    public static void setLongValue(Context context, String key, long value) {
        getDefaultPreferences(context).edit().putLong(key, value).apply();
    }
}
