/*
 * Reads and writes Android system properties by looking up the android.os.SystemProperties class
 * and its method through reflection again on every call. Every public method catches any
 * exception, prints the stack trace and falls back instead of throwing. On failure, get(key)
 * returns an empty string, get(key, value) also returns an empty string rather than the default
 * passed in, getInt and getBoolean return the default passed in, and set changes nothing.
 */
package com.xiaomi.systemdoctor.util;

import com.xiaomi.systemdoctor.bean.base.ReflectUtil;

import java.lang.reflect.Method;

public class SystemPropertiesReflect {


    private static Class<?> getSystemClass() throws ClassNotFoundException {
        return Class.forName("android.os.SystemProperties");
    }

    public static String get(String key) {
        // The empty string is returned if the lookup or the call fails.
        String value = "";
        try {
            Class<?>[] parameterTypes = new Class<?>[]{String.class};
            Method sGet = getSystemClass().getMethod("get", parameterTypes);
            value = (String) sGet.invoke(null, key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String get(String key, String value) {
        try {
            Class<?>[] parameterTypes = new Class<?>[]{String.class, String.class};
            Method sGet = getSystemClass().getMethod("get", parameterTypes);
            value = (String) sGet.invoke(null, key, value);

        } catch (Exception e) {
            e.printStackTrace();
            // Unlike getInt and getBoolean, a failure here discards the caller's default.
            value = "";
        }
        return value;
    }

    public static int getInt(String key, int value) {
        try {
            Class<?>[] params = new Class<?>[]{String.class, int.class};
            Object[] paramsObjs = new Object[]{key, value};
            // If the call yields null, intValue throws before the assignment, so the catch leaves
            // the caller's default in value.
            Integer result = ReflectUtil.callStaticObjectMethod(getSystemClass(), Integer.TYPE, "getInt", params, paramsObjs);
            value = result.intValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void set(String key, String value) {
        try {
            Class<?>[] parameterTypes = new Class<?>[]{String.class, String.class};
            Method sSet = getSystemClass().getMethod("set", parameterTypes);
            sSet.invoke(null, key, value);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(String key, boolean value) {
        try {
            Class<?>[] parameterTypes = new Class<?>[]{String.class, boolean.class};
            Method sGetBoolean = getSystemClass().getMethod("getBoolean", parameterTypes);
            // The result is unboxed from Boolean, so a null result also ends in the catch and
            // keeps the default.
            value = (Boolean) sGetBoolean.invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
