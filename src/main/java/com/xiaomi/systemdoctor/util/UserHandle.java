/*
 * Exposes the current user id and some constants from the android.os.UserHandle class through
 * reflection. The four static finals are set once at class initialization by calling the getters,
 * which read public static fields of that class. Each getter logs any failure and returns a
 * fallback: -9999 for the ints and false for MU_ENABLED. myUserId repeats its reflective lookup on
 * every call and returns -9999 if that fails.
 */
package com.xiaomi.systemdoctor.util;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserHandle {
    private static final String TAG = "SystemDoctor_UserHandle";

    /**
     * The getters log under TAG. TAG is a compile-time constant, so it is already set when these
     * initializers run.
     */
    public static final int USER_NULL = getUserNull();
    public static final int USER_OWNER = getUserOwner();
    public static final boolean MU_ENABLED = getMuEnable();
    public static final int PER_USER_RANGE = getPerUserRange();

    public static final int myUserId() {
        int userId = -9999;
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Method myUserId = clazz.getMethod("myUserId");
            // The Integer result is unboxed. A null or non-Integer result throws and leaves the
            // -9999 fallback.
            userId = (Integer) myUserId.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "collectCertificates e", e);
        }
        return userId;
    }

    public static int getUserNull() {
        int userNull = -9999;
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Field userNullField = clazz.getField("USER_NULL");
            // getField finds only public fields, so a missing field throws NoSuchFieldException,
            // which is caught and keeps the fallback.
            userNullField.setAccessible(true);
            userNull = (Integer) userNullField.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getUserNull e", e);
        }
        return userNull;
    }

    public static int getUserOwner() {
        int userOwner = -9999;
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Field userOwnerField = clazz.getField("USER_OWNER");
            userOwnerField.setAccessible(true);
            userOwner = (Integer) userOwnerField.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getUserOwner e", e);
        }
        return userOwner;
    }

    public static boolean getMuEnable() {
        boolean muEnabled = false;
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Field muEnableField = clazz.getField("MU_ENABLED");
            muEnableField.setAccessible(true);
            // The unboxing to boolean fails on null, and that case ends in the catch with false.
            muEnabled = (Boolean) muEnableField.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getMuEnable e", e);
        }
        return muEnabled;
    }

    public static int getPerUserRange() {
        int perUserRange = -9999;
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Field perUserRangeField = clazz.getField("PER_USER_RANGE");
            perUserRangeField.setAccessible(true);
            // When this lookup fails, PER_USER_RANGE is -9999 for the life of the class, because
            // it is set only once.
            perUserRange = (Integer) perUserRangeField.get(null);
        } catch (Exception e) {
            Log.e(TAG, "getPerUserRange e", e);
        }
        return perUserRange;
    }
}
