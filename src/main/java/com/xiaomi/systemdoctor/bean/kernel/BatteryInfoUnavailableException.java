/*
 * Checked exception type that can be built bare or with a detail message passed to Exception.
 */
package com.xiaomi.systemdoctor.bean.kernel;

public class BatteryInfoUnavailableException extends Exception {


    private static final long serialVersionUID = 1L;

    public BatteryInfoUnavailableException() {
    }

    public BatteryInfoUnavailableException(String msg) {
        super(msg);
    }

}
