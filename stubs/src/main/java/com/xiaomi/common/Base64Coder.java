// Stand-in for the vendor common network library class com.xiaomi.common.Base64Coder (standard Base64).
package com.xiaomi.common;

import java.util.Base64;

public class Base64Coder {
    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
