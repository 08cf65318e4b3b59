/*
 * Null-safe emptiness check for any CharSequence: it is true for null or zero length.
 */
package com.xiaomi.systemdoctor.util;

import android.support.annotation.Nullable;

public class TextUtils {
    public TextUtils() {
    }

    public static boolean isEmpty(@Nullable CharSequence str) {
        return str == null || str.length() == 0;
    }
}
