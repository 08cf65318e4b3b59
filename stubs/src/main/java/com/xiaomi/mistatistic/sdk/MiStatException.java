// Stand-in for the statistics SDK class com.xiaomi.mistatistic.sdk.MiStatException.
package com.xiaomi.mistatistic.sdk;

public class MiStatException extends Exception {
    private static final long serialVersionUID = 1L;

    public MiStatException(String message) {
        super(message);
    }
}
