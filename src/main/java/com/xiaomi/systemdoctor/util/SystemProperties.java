/*
 * Static pass-throughs to the platform's android.os.SystemProperties, called by its full name
 * because this class has the same simple name.
 */
package com.xiaomi.systemdoctor.util;

/**
 * Reads system properties through android.os.SystemProperties.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    /**
     * Returns "" when the property is not set.
     */
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    /**
     * Returns def when the property is not set or empty.
     */
    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }
}
