/*
 * Reads the device's battery statistics by reflection. getBatteryStatsInstance loads the hidden
 * framework helper, builds a stats object and stores it in mStats. Each getter then calls the
 * method of the same name on that object through call or callLong. Single-number getters take
 * times in microseconds and return 0 when the call fails. The list builders walk the per-uid
 * SparseArray and its wakelock, alarm and sensor maps, and turn timer totals into milliseconds
 * through timerTimeMs. stats() loads only when nothing is stored, so the first getter triggers the
 * load, while getBatteryStatsInstance replaces the stored object on every call.
 */
package com.xiaomi.systemdoctor.bean.kernel;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.xiaomi.systemdoctor.bean.base.AppStatusRecord;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Per-process wrapper of the device's battery stats object. The object comes from the hidden
 * framework BatteryStatsHelper and every method is called on it by name, so any object with
 * those methods serves. Times going in and the numeric results are in microseconds, as on the
 * framework; the list rows carry milliseconds. Like BatteryStatsHelper, no public method throws:
 * a failure is logged and gives 0, null or the rows built so far.
 */
public class BatteryStatsProxy {

    private final static String TAG = BatteryStatsProxy.class.getSimpleName();
    /**
     * Parameter-type arrays for getMethod: no arguments, (long, int) and (int, long, int),
     * matching the signatures the getters look up by name.
     */
    private static final Class<?>[] NONE = new Class[0];
    private static final Class<?>[] LONG_INT = new Class[]{long.class, int.class};
    private static final Class<?>[] INT_LONG_INT = new Class[]{int.class, long.class, int.class};
    // BatteryStats.WAKE_TYPE_PARTIAL and BatteryStats.Uid.Sensor.GPS
    private static final int WAKE_TYPE_PARTIAL = 0;
    /**
     * Key of the GPS entry in a uid's sensor SparseArray, used by getAppStatusRecord.
     */
    private static final int SENSOR_GPS = -10000;

    /**
     * One proxy per process, built on the first getInstance call.
     */
    private static BatteryStatsProxy sInstance;

    /**
     * Application context; its class loader finds the hidden helper class, and the helper is
     * constructed with it.
     */
    private Context mContext;
    /**
     * The last stats object taken. It is volatile so a load on a worker thread, such as
     * ResultActivity's, is seen by readers on other threads. It is null before the first load and
     * after a load that failed.
     */
    private volatile Object mStats;

    private BatteryStatsProxy(Context ctx) {
        mContext = ctx;
    }

    /**
     * Synchronized so two first calls cannot build two proxies. Only the application context is
     * kept, never the context passed in.
     */
    public static synchronized BatteryStatsProxy getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new BatteryStatsProxy(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Takes a fresh stats object from the device on every call (a new framework helper, create,
     * then its stats); the other methods read the last one taken. Null when the device has none.
     */
    public Object getBatteryStatsInstance() {
        Object stats = null;
        try {
            Class<?> helperClass = mContext.getClassLoader().loadClass("com.android.internal.os.BatteryStatsHelper");
            Object helper = helperClass.getConstructor(Context.class).newInstance(mContext);
            // create must run with a null Bundle before getStats, or the helper has no stats to
            // hand out.
            helperClass.getMethod("create", Bundle.class).invoke(helper, (Bundle) null);
            stats = helperClass.getMethod("getStats").invoke(helper);
        } catch (Exception e) {
            Log.e(TAG, "no battery stats: " + e);
        }
        // Stored even when null, so a failed load clears the previous object and the next stats()
        // call tries again.
        mStats = stats;
        return stats;
    }

    public long computeBatteryRealtime(long curTime, int which) {
        return callLong(stats(), "computeBatteryRealtime", LONG_INT, curTime, which);
    }

    public long computeBatteryUptime(long curTime, int which) {
        return callLong(stats(), "computeBatteryUptime", LONG_INT, curTime, which);
    }

    public long getScreenOnTime(long batteryRealtime, int which) {
        return callLong(stats(), "getScreenOnTime", LONG_INT, batteryRealtime, which);
    }

    /**
     * Time on battery with the screen off: battery realtime less screen-on time, never below 0.
     */
    public long getScreenOffTime(long batteryRealtime, int which) {
        // Both terms use the same time argument. For example, 5 000 000 us on battery with 2 000
        // 000 us screen on gives 3 000 000 us. If the realtime call fails it gives 0 while
        // screen-on may still be positive, and the clamp keeps the result at 0.
        long off = computeBatteryRealtime(batteryRealtime, which) - getScreenOnTime(batteryRealtime, which);
        return Math.max(off, 0);
    }

    public long getStartClockTime() {
        return callLong(stats(), "getStartClockTime", NONE);
    }

    public int getDischargeAmountScreenOnSinceCharge() {
        // callLong widens the framework's int to long and this cast narrows it back; a failed call
        // gives 0.
        return (int) callLong(stats(), "getDischargeAmountScreenOnSinceCharge", NONE);
    }

    public int getDischargeAmountScreenOffSinceCharge() {
        return (int) callLong(stats(), "getDischargeAmountScreenOffSinceCharge", NONE);
    }

    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which) {
        return callLong(stats(), "getScreenBrightnessTime", INT_LONG_INT, brightnessBin, batteryRealtime, which);
    }

    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
        return callLong(stats(), "getPhoneSignalStrengthTime", INT_LONG_INT, strengthBin, batteryRealtime, which);
    }

    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
        return callLong(stats(), "getPhoneSignalScanningTime", LONG_INT, batteryRealtime, which);
    }

    public long getMobileRadioActiveTime(long batteryRealtime, int which) {
        return callLong(stats(), "getMobileRadioActiveTime", LONG_INT, batteryRealtime, which);
    }

    public long getWifiOnTime(long batteryRealtime, int which) {
        return callLong(stats(), "getWifiOnTime", LONG_INT, batteryRealtime, which);
    }

    /**
     * type 0-3: mobile rx, mobile tx, wifi rx, wifi tx, in bytes.
     */
    public long getNetworkActivityBytes(int type, int which) {
        return callLong(stats(), "getNetworkActivityBytes", new Class[]{int.class, int.class}, type, which);
    }

    /**
     * One row per partial wakelock of every uid that has time. The two outer ints are not read.
     */
    public ArrayList<SystemDoctorUtil.TimerEntry> getWakelockStats1(Context ctx, int a, int which, int b) {
        ArrayList<SystemDoctorUtil.TimerEntry> list = new ArrayList<SystemDoctorUtil.TimerEntry>();
        // Raw elapsed realtime in microseconds, the unit getTotalTimeLocked expects. It is read
        // once so every timer in the list is measured at the same instant.
        long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        try {
            // A null map or a failing reflective call throws inside the try, so the caller gets
            // the rows built before the failure.
            SparseArray<?> uidStats = (SparseArray<?>) call(stats(), "getUidStats", NONE);
            for (int i = 0; i < uidStats.size(); i++) {
                Map<?, ?> wakelocks = (Map<?, ?>) call(uidStats.valueAt(i), "getWakelockStats", NONE);
                for (Map.Entry<?, ?> wakelock : wakelocks.entrySet()) {
                    // Only the partial wake type is read. A wakelock without a partial timer gives
                    // null, which addTimerEntry skips.
                    Object timer = call(wakelock.getValue(), "getWakeTime", new Class[]{int.class}, WAKE_TYPE_PARTIAL);
                    // The row's uid is the SparseArray key of the uid being walked.
                    addTimerEntry(list, uidStats.keyAt(i), (String) wakelock.getKey(), timer, rawRealtime, which);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getWakelockStats1: " + e);
        }
        return list;
    }

    /**
     * Kernel wakelocks under uid 0. The flag is not read.
     */
    public ArrayList<SystemDoctorUtil.TimerEntry> getKernelWakelockStats1(Context ctx, int which, boolean b) {
        return timerMapEntries("getKernelWakelockStats", which);
    }

    /**
     * Wakeup reasons under uid 0. The flag is not read.
     */
    public ArrayList<SystemDoctorUtil.TimerEntry> getKernelWakeups(Context ctx, int which, boolean b) {
        return timerMapEntries("getWakeupReasonStats", which);
    }

    /**
     * One record per uid: cpu (user + system), its longest partial wakelock, foreground activity
     * time, its wakeup alarm with the most wakeups, mobile radio and GPS time, all in ms; the
     * name is the uid's package or system name. The ints after which are not read.
     */
    public ArrayList<AppStatusRecord> getAppStatusRecord(Context ctx, int which, int b, int c) {
        ArrayList<AppStatusRecord> list = new ArrayList<AppStatusRecord>();
        // One instant in microseconds for all timers, so records for different uids are
        // comparable.
        long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        try {
            SparseArray<?> uidStats = (SparseArray<?>) call(stats(), "getUidStats", NONE);
            for (int i = 0; i < uidStats.size(); i++) {
                int uid = uidStats.keyAt(i);
                Object u = uidStats.valueAt(i);
                // Both CPU times are in microseconds and the sum is cut to ms. For example, 3 000
                // 000 + 1 500 000 us gives 4500 ms.
                long cpuTime = (callLong(u, "getUserCpuTimeUs", new Class[]{int.class}, which)
                        + callLong(u, "getSystemCpuTimeUs", new Class[]{int.class}, which)) / 1000;
                String wlName = null;
                long wlTime = 0;
                Map<?, ?> wakelocks = (Map<?, ?>) call(u, "getWakelockStats", NONE);
                for (Map.Entry<?, ?> wakelock : wakelocks.entrySet()) {
                    Object timer = call(wakelock.getValue(), "getWakeTime", new Class[]{int.class}, WAKE_TYPE_PARTIAL);
                    long time = timerTimeMs(timer, rawRealtime, which);
                    // Strict greater-than keeps the first of equal times. A uid whose wakelocks
                    // are all 0 ms keeps a null name and 0.
                    if (time > wlTime) {
                        wlTime = time;
                        wlName = (String) wakelock.getKey();
                    }
                }
                long fgTime = timerTimeMs(call(u, "getForegroundActivityTimer", NONE), rawRealtime, which);
                String wakeupName = null;
                int wakeups = 0;
                Map<?, ?> packages = (Map<?, ?>) call(u, "getPackageStats", NONE);
                for (Object pkg : packages.values()) {
                    Map<?, ?> alarms = (Map<?, ?>) call(pkg, "getWakeupAlarmStats", NONE);
                    for (Map.Entry<?, ?> alarm : alarms.entrySet()) {
                        // Alarms are compared across all of the uid's packages; the name kept is
                        // that of the single alarm with the highest count, with the first one kept
                        // on ties.
                        int count = (int) callLong(alarm.getValue(), "getCountLocked", new Class[]{int.class}, which);
                        if (count > wakeups) {
                            wakeups = count;
                            wakeupName = (String) alarm.getKey();
                        }
                    }
                }
                // Per-uid radio time comes back in microseconds and is divided to ms.
                long mobileTime = callLong(u, "getMobileRadioActiveTime", new Class[]{int.class}, which) / 1000;
                SparseArray<?> sensors = (SparseArray<?>) call(u, "getSensorStats", NONE);
                // A uid with no sensor stats or no GPS entry gets 0 GPS time.
                Object gps = sensors == null ? null : sensors.get(SENSOR_GPS);
                long gpsTime = gps == null ? 0 : timerTimeMs(call(gps, "getSensorTime", NONE), rawRealtime, which);
                // When no package matches the uid, the record is named with the uid number as
                // text.
                String name = SystemDoctorUtil.getPackageNameByUid(ctx, uid);
                if (name == null) {
                    name = String.valueOf(uid);
                }
                list.add(new AppStatusRecord(uid, name, cpuTime, wlName, wlTime, fgTime,
                        wakeupName, wakeups, mobileTime, gpsTime));
            }
        } catch (Exception e) {
            Log.e(TAG, "getAppStatusRecord: " + e);
        }
        return list;
    }

    /**
     * Shared by the kernel wakelock and wakeup lists. It calls the named no-argument method on the
     * stats object, expects a map from name to timer, and adds a uid-0 row for each entry.
     */
    private ArrayList<SystemDoctorUtil.TimerEntry> timerMapEntries(String method, int which) {
        ArrayList<SystemDoctorUtil.TimerEntry> list = new ArrayList<SystemDoctorUtil.TimerEntry>();
        long rawRealtime = SystemClock.elapsedRealtime() * 1000;
        try {
            Map<?, ?> timers = (Map<?, ?>) call(stats(), method, NONE);
            for (Map.Entry<?, ?> timer : timers.entrySet()) {
                addTimerEntry(list, 0, (String) timer.getKey(), timer.getValue(), rawRealtime, which);
            }
        } catch (Exception e) {
            Log.e(TAG, method + ": " + e);
        }
        return list;
    }

    /**
     * A timer with neither time nor count gives no row.
     */
    private void addTimerEntry(ArrayList<SystemDoctorUtil.TimerEntry> list, int uid, String name,
            Object timer, long rawRealtime, int which) throws Exception {
        // A map entry without a timer gives no row instead of failing the whole list.
        if (timer == null) {
            return;
        }
        long time = timerTimeMs(timer, rawRealtime, which);
        // getCountLocked failures go through callLong and count as 0, so a timer with time still
        // gives a row.
        int count = (int) callLong(timer, "getCountLocked", new Class[]{int.class}, which);
        if (time > 0 || count > 0) {
            list.add(new SystemDoctorUtil.TimerEntry(uid, name, time, count));
        }
    }

    private long timerTimeMs(Object timer, long rawRealtime, int which) throws Exception {
        if (timer == null) {
            return 0;
        }
        // getTotalTimeLocked returns microseconds, and dividing by 1000 gives ms; 2 500 000 us
        // gives 2500. Unlike callLong, a failure here throws to the caller's catch.
        return ((Number) call(timer, "getTotalTimeLocked", LONG_INT, rawRealtime, which)).longValue() / 1000;
    }

    private Object stats() {
        // The volatile field is read once, so the null check and the returned value see the same
        // object even if another thread reloads.
        Object stats = mStats;
        return stats != null ? stats : getBatteryStatsInstance();
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds public methods only, including inherited ones, on the object's runtime
        // class. setAccessible lets the call go through when that class itself is not public. Any
        // lookup or invocation failure propagates.
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Handles numeric results: an Integer or a Long both widen through Number. A missing method, a
     * thrown call, a null target or a null result (which fails on the cast) is logged and gives 0.
     */
    private static long callLong(Object target, String name, Class<?>[] types, Object... args) {
        try {
            return ((Number) call(target, name, types, args)).longValue();
        } catch (Exception e) {
            Log.e(TAG, name + ": " + e);
            return 0;
        }
    }
}
