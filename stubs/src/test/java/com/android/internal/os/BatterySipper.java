// Stand-in for the hidden com.android.internal.os.BatterySipper (absent from android-all 15): one
// consumer of the device's battery and the power charged to it.
package com.android.internal.os;

public class BatterySipper {
    public enum DrainType {
        IDLE, CELL, PHONE, WIFI, BLUETOOTH, FLASHLIGHT, SCREEN, APP, USER, UNACCOUNTED,
        OVERCOUNTED, CAMERA, OTHER
    }

    public DrainType drainType;
    public double totalPowerMah;
    public int userId;
    private final int mUid;

    /**
     * Takes a plain uid; the real constructor takes a BatteryStats.Uid.
     */
    public BatterySipper(DrainType drainType, int uid, double totalPowerMah) {
        this.drainType = drainType;
        this.mUid = uid;
        this.totalPowerMah = totalPowerMah;
    }

    public int getUid() {
        return mUid;
    }
}
