// Stand-in for the hidden com.android.internal.os.BatteryStatsHelper (absent from android-all 15):
// hands out the device's battery stats (BatteryStatsImpl.sDevice) and its usage list.
package com.android.internal.os;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatsHelper {
    private final Context mContext;
    private BatteryStatsImpl mStats;
    private PowerProfile mPowerProfile;
    private List<BatterySipper> mUsageList = new ArrayList<>();

    public BatteryStatsHelper(Context context) {
        mContext = context;
    }

    /** A new start: the next getStats takes the device's stats again. */
    public void create(Bundle icicle) {
        mStats = null;
    }

    /** Null when the device has no battery stats. */
    public BatteryStatsImpl getStats() {
        if (mStats == null) {
            mStats = BatteryStatsImpl.sDevice;
        }
        return mStats;
    }

    public void refreshStats(int statsType, int asUser) {
        BatteryStatsImpl stats = getStats();
        // Copies the preset list as is; the real helper computes each consumer's power and sorts
        // the list by power, highest first.
        mUsageList = stats == null ? new ArrayList<>() : new ArrayList<>(stats.usage);
    }

    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }

    public PowerProfile getPowerProfile() {
        if (mPowerProfile == null) {
            mPowerProfile = new PowerProfile(mContext);
        }
        return mPowerProfile;
    }
}
