// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.utils.IOUtils.
package com.xiaomi.accountsdk.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored by contract
            }
        }
    }
}
