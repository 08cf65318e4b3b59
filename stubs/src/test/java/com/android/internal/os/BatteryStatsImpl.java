// Stand-in for the device's battery stats, the hidden com.android.internal.os.BatteryStatsImpl
// (absent from android-all 15). It holds the state a run sets: timers with totals and counts, per
// uid stats, network bytes and the history records; its methods are the ones the app calls by
// name. Times are in microseconds and kept since the last charge, so "which" is not read.
package com.android.internal.os;

import android.os.BatteryStats.HistoryItem;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.util.ArrayList;

public class BatteryStatsImpl {
    /** What the device's batterystats service holds; null when the device has no battery stats. */
    public static BatteryStatsImpl sDevice;

    public static class Timer {
        public long totalTimeUs;
        public int count;

        public Timer(long totalTimeUs, int count) {
            this.totalTimeUs = totalTimeUs;
            this.count = count;
        }

        /**
         * Returns the stored total whatever the arguments are; the real timer adds the time it is
         * still running up to elapsedRealtimeUs and picks the period by which.
         */
        public long getTotalTimeLocked(long elapsedRealtimeUs, int which) {
            return totalTimeUs;
        }

        public int getCountLocked(int which) {
            return count;
        }
    }

    public static class Counter {
        public int count;

        public Counter(int count) {
            this.count = count;
        }

        public int getCountLocked(int which) {
            return count;
        }
    }

    public static class Uid {
        public static class Wakelock {
            public Timer partial;

            public Wakelock(Timer partial) {
                this.partial = partial;
            }

            /** Only partial wakelocks (type 0) are kept. */
            public Timer getWakeTime(int type) {
                // Types other than 0 give null here, while the real class also keeps full, window
                // and draw wakelock timers.
                return type == 0 ? partial : null;
            }
        }

        public static class Pkg {
            public final ArrayMap<String, Counter> wakeupAlarms = new ArrayMap<>();

            public ArrayMap<String, Counter> getWakeupAlarmStats() {
                return wakeupAlarms;
            }
        }

        public static class Sensor {
            public Timer time;

            public Sensor(Timer time) {
                this.time = time;
            }

            public Timer getSensorTime() {
                return time;
            }
        }

        public final ArrayMap<String, Wakelock> wakelocks = new ArrayMap<>();
        public final ArrayMap<String, Pkg> packages = new ArrayMap<>();
        public final SparseArray<Sensor> sensors = new SparseArray<>();
        public long userCpuUs;
        public long systemCpuUs;
        public long mobileRadioActiveUs;
        public Timer foregroundActivity;

        public ArrayMap<String, Wakelock> getWakelockStats() {
            return wakelocks;
        }

        public ArrayMap<String, Pkg> getPackageStats() {
            return packages;
        }

        public SparseArray<Sensor> getSensorStats() {
            return sensors;
        }

        public long getUserCpuTimeUs(int which) {
            return userCpuUs;
        }

        public long getSystemCpuTimeUs(int which) {
            return systemCpuUs;
        }

        public long getMobileRadioActiveTime(int which) {
            return mobileRadioActiveUs;
        }

        public Timer getForegroundActivityTimer() {
            return foregroundActivity;
        }
    }

    public Timer onBattery = new Timer(0, 0);
    public Timer onBatteryUptime = new Timer(0, 0);
    public Timer screenOn = new Timer(0, 0);
    public final Timer[] screenBrightness = new Timer[5];
    public final Timer[] phoneSignalStrength = new Timer[6];
    public Timer phoneSignalScanning = new Timer(0, 0);
    public Timer mobileRadioActive = new Timer(0, 0);
    public Timer wifiOn = new Timer(0, 0);
    /** Mobile rx, mobile tx, wifi rx, wifi tx, in bytes. */
    public final long[] networkBytes = new long[4];
    public long startClockTime;
    public final ArrayMap<String, Timer> kernelWakelocks = new ArrayMap<>();
    public final ArrayMap<String, Timer> wakeupReasons = new ArrayMap<>();
    public final SparseArray<Uid> uids = new SparseArray<>();
    /** The history since the last charge, oldest first. */
    public final ArrayList<HistoryItem> history = new ArrayList<>();
    /** What the device's power accounting charges to each consumer (BatteryStatsHelper hands it out). */
    public final ArrayList<BatterySipper> usage = new ArrayList<>();
    private int mHistoryPos = -1;

    public BatteryStatsImpl() {
        for (int i = 0; i < screenBrightness.length; i++) {
            screenBrightness[i] = new Timer(0, 0);
        }
        for (int i = 0; i < phoneSignalStrength.length; i++) {
            phoneSignalStrength[i] = new Timer(0, 0);
        }
    }

    public long computeBatteryRealtime(long curTime, int which) {
        return onBattery.getTotalTimeLocked(curTime, which);
    }

    public long computeBatteryUptime(long curTime, int which) {
        return onBatteryUptime.getTotalTimeLocked(curTime, which);
    }

    public long getBatteryRealtime(long curTime) {
        return onBattery.getTotalTimeLocked(curTime, 0);
    }

    public long getScreenOnTime(long elapsedRealtimeUs, int which) {
        return screenOn.getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getScreenBrightnessTime(int brightnessBin, long elapsedRealtimeUs, int which) {
        return screenBrightness[brightnessBin].getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getPhoneSignalStrengthTime(int strengthBin, long elapsedRealtimeUs, int which) {
        return phoneSignalStrength[strengthBin].getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getPhoneSignalScanningTime(long elapsedRealtimeUs, int which) {
        return phoneSignalScanning.getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getMobileRadioActiveTime(long elapsedRealtimeUs, int which) {
        return mobileRadioActive.getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getWifiOnTime(long elapsedRealtimeUs, int which) {
        return wifiOn.getTotalTimeLocked(elapsedRealtimeUs, which);
    }

    public long getNetworkActivityBytes(int type, int which) {
        // A type outside 0..3 throws here, while the real class returns 0 for an unknown type.
        return networkBytes[type];
    }

    public long getStartClockTime() {
        return startClockTime;
    }

    public int getDischargeAmountScreenOnSinceCharge() {
        return dischargeAmount(true);
    }

    public int getDischargeAmountScreenOffSinceCharge() {
        return dischargeAmount(false);
    }

    /** Level drops between consecutive records, charged to the screen state the drop began in. */
    private int dischargeAmount(boolean screenOn) {
        int amount = 0;
        for (int i = 1; i < history.size(); i++) {
            HistoryItem prev = history.get(i - 1);
            boolean prevScreenOn = (prev.states & HistoryItem.STATE_SCREEN_ON_FLAG) != 0;
            int drop = prev.batteryLevel - history.get(i).batteryLevel;
            if (drop > 0 && prevScreenOn == screenOn) {
                amount += drop;
            }
        }
        return amount;
    }

    public SparseArray<Uid> getUidStats() {
        return uids;
    }

    public ArrayMap<String, Timer> getKernelWakelockStats() {
        return kernelWakelocks;
    }

    public ArrayMap<String, Timer> getWakeupReasonStats() {
        return wakeupReasons;
    }

    public synchronized boolean startIteratingHistoryLocked() {
        mHistoryPos = 0;
        return !history.isEmpty();
    }

    /** Copies the next record into out; false after the last one. */
    public synchronized boolean getNextHistoryLocked(HistoryItem out) {
        if (mHistoryPos < 0 || mHistoryPos >= history.size()) {
            return false;
        }
        out.setTo(history.get(mHistoryPos++));
        return true;
    }

    public synchronized void finishIteratingHistoryLocked() {
        mHistoryPos = -1;
    }
}
