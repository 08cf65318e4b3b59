/*
 * Wraps the hidden framework class com.android.internal.os.BatteryStatsHelper through reflection,
 * behind a process-wide singleton created on first use. create and refreshStats pass their
 * arguments straight to the wrapped instance, and getBatteryCapacity reads the capacity from its
 * PowerProfile. getUsageList turns each framework BatterySipper in the current usage list into a
 * BatterySipperTemp. Each entry is named by drain type, or "Uid_<uid>" and "USER:<id>" for apps
 * and users, and its ratio is a percentage of battery capacity. getUsageList triggers no refresh
 * itself, so it reports whatever earlier calls left in the wrapped instance. Every reflective step
 * catches Exception and logs it, so failures become no-ops, the default capacity, or an empty or
 * partial list.
 */
package com.xiaomi.systemdoctor.bean.kernel;

import android.content.Context;
import android.util.Log;

import com.xiaomi.systemdoctor.bean.base.BatterySipperTemp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BatteryStatsHelper {

    private final static String TAG = BatteryStatsHelper.class.getSimpleName();

    /**
     * Built by the first getInstance call; the Context from that call is the only one ever used,
     * and later contexts are ignored.
     */
    private static BatteryStatsHelper mBatteryStatsHelper = null;

    /**
     * The framework helper object, which stays null if the constructor's reflection fails; later
     * invokes on it then throw and are caught.
     */
    private Object mInstance;
    /**
     * The loaded framework helper class; if loading fails it stays null and every later method
     * lookup throws a caught NullPointerException.
     */
    private Class mHelper;
    /**
     * Class loader of the first Context, reused to load BatteryStats, PowerProfile and
     * BatterySipper by name.
     */
    private ClassLoader cl;

    /**
     * Synchronized so that two threads racing on the first call cannot construct two wrappers.
     */
    public static synchronized BatteryStatsHelper getInstance(Context ctx) {
        if (mBatteryStatsHelper == null) {
            mBatteryStatsHelper = new BatteryStatsHelper(ctx);
        }
        return mBatteryStatsHelper;
    }

    // Wraps the hidden framework BatteryStatsHelper through reflection
    private BatteryStatsHelper(Context ctx) {
        try {
            cl = ctx.getClassLoader();
            mHelper = cl.loadClass("com.android.internal.os.BatteryStatsHelper");
            // getConstructor finds only a public constructor taking exactly a Context.
            Constructor ctor = mHelper.getConstructor(Context.class);
            mInstance = ctor.newInstance(ctx);
        } catch (Exception e) {
            // The half-built object is still stored as the singleton, so a failed construction is
            // not retried on later getInstance calls.
            Log.e(TAG, "jdoe exception in BatteryStatsHelper(). Message: " + e.getMessage());
        }
    }

    /**
     * Looks up create by the exact parameter type android.os.BatteryStats. An argument of another
     * type makes invoke throw IllegalArgumentException, which is only logged.
     */
    public void create(Object stats) {
        try {
            Class cls = cl.loadClass("android.os.BatteryStats");
            Method methodCreate = mHelper.getDeclaredMethod("create", cls);
            methodCreate.invoke(mInstance, stats);
        } catch (Exception e) {
            Log.e(TAG, "jdoe exception in create(). Message: " + e.getMessage());
        }
    }

    /**
     * Both ints are forwarded unchanged; their meaning is defined by the framework method.
     */
    public void refreshStats(int statsType, int user) {
        try {
            Method methodRefreshStats = mHelper.getDeclaredMethod("refreshStats", int.class, int.class);
            methodRefreshStats.invoke(mInstance, statsType, user);
        } catch (Exception e) {
            Log.e(TAG, "jdoe exception in refreshStats(). Message: " + e.getMessage());
        }
    }

    public double getBatteryCapacity() {
        //default set as 3500 milli amp-hours
        double capacity = 3500;

        try {
            // PowerProfile is loaded to find getBatteryCapacity, while the instance itself comes
            // from the helper's getPowerProfile.
            Class<?> profile = cl.loadClass("com.android.internal.os.PowerProfile");
            Method methodGetPowerProfile = mHelper.getDeclaredMethod("getPowerProfile");
            Object powerProfile = methodGetPowerProfile.invoke(mInstance);
            Method methodGetBatteryCapacity = profile.getDeclaredMethod("getBatteryCapacity");
            // The boxed Double result is unboxed here; a different return type throws
            // ClassCastException and leaves the default value in place.
            capacity = (double) methodGetBatteryCapacity.invoke(powerProfile);
        } catch (Exception e) {
            Log.e(TAG, "jdoe exception in getBatteryCapacity(). Message: " + e.getMessage());
        }
        return capacity;
    }

    /**
     * Synchronized on this wrapper, so it cannot overlap getUsageList1 or another call to itself
     * on the same instance.
     */
    public synchronized ArrayList<BatterySipperTemp> getUsageList() {
        ArrayList<BatterySipperTemp> batterySippers = new ArrayList<>();
        try {
            Method methodGetUsageList = mHelper.getDeclaredMethod("getUsageList");
            List<? extends Object> sippers = (List<? extends Object>) methodGetUsageList.invoke(mInstance);
            // A null or empty framework list gives an empty result without reading the capacity.
            if (sippers == null || sippers.size() <= 0) {
                return batterySippers;
            }
            // Capacity is read once per call and shared by every entry's ratio. A capacity of 0
            // would make ratios infinite, or NaN for a 0 mAh entry.
            double capacity = getBatteryCapacity();
            Class<?> batterySipper = cl.loadClass("com.android.internal.os.BatterySipper");
            for (Object sipper : sippers) {
                // drainType is a framework enum, so toString yields its constant name, which the
                // switch below matches.
                String drainType = batterySipper.getField("drainType").get(sipper).toString();
                double doublePowerMah = (double) batterySipper.getField("totalPowerMah").get(sipper);
                // Rounds half-up to three decimals, e.g. 12.34567 becomes 12.346; the BigDecimal
                // starts from the exact binary value of the double.
                double totalPowerMah = new BigDecimal(doublePowerMah).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                Log.d(TAG, "jdoe batterysipper drainType = " + drainType + totalPowerMah);
                // Drain types with no case here are skipped silently. Each kept entry gets ratio
                // 100 * mAh / capacity, e.g. 35 mAh against 3500 gives 1.0.
                switch (drainType) {
                    case "IDLE":
                        Log.d(TAG, "jdoe drainType = IDLE");
                        BatterySipperTemp bs_idle = new BatterySipperTemp("IDLE", totalPowerMah);
                        bs_idle.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_idle);
                        break;
                    case "CELL":
                        Log.d(TAG, "jdoe drainType = CELL");
                        BatterySipperTemp bs_cell = new BatterySipperTemp("CELL", totalPowerMah);
                        bs_cell.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_cell);
                        break;
                    case "PHONE":
                        Log.d(TAG, "jdoe drainType = PHONE");
                        BatterySipperTemp bs_phone = new BatterySipperTemp("PHONE", totalPowerMah);
                        bs_phone.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_phone);
                        break;
                    case "WIFI":
                        Log.d(TAG, "jdoe drainType = WIFI");
                        BatterySipperTemp bs_wifi = new BatterySipperTemp("WIFI", totalPowerMah);
                        bs_wifi.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_wifi);
                        break;
                    case "BLUETOOTH":
                        Log.d(TAG, "jdoe drainType = BLUETOOTH");
                        BatterySipperTemp bs_blt = new BatterySipperTemp("BLUETOOTH", totalPowerMah);
                        bs_blt.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_blt);
                        break;
                    case "SCREEN":
                        Log.d(TAG, "jdoe drainType = SCREEN");
                        BatterySipperTemp bs_screen = new BatterySipperTemp("SCREEN", totalPowerMah);
                        bs_screen.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_screen);
                        break;
                    case "FLASHLIGHT":
                        Log.d(TAG, "jdoe drainType = FLASHLIGHT");
                        BatterySipperTemp bs_fls = new BatterySipperTemp("FLASHLIGHT", totalPowerMah);
                        bs_fls.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_fls);
                        break;
                    case "APP":
                        // getUid is looked up and called on each sipper; the resulting "Uid_" name
                        // is what BatterySipperResourceHelper later parses from index 4.
                        Method methodGetUid = batterySipper.getDeclaredMethod("getUid");
                        int uid = (int) methodGetUid.invoke(sipper);
                        Log.d(TAG, "jdoe drainType = APP uid = " + uid);
                        BatterySipperTemp bs_app = new BatterySipperTemp("Uid_" + uid, totalPowerMah);
                        bs_app.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_app);
                        break;
                    case "USER":
                        // The user id comes from a public field, and the "USER:" prefix is what
                        // BatterySipperResourceHelper matches with startsWith.
                        int userId = (int) batterySipper.getField("userId").get(sipper);
                        Log.d(TAG, "jdoe drainType = USER userId = " + userId);
                        BatterySipperTemp bs_user = new BatterySipperTemp("USER:" + String.valueOf(userId), totalPowerMah);
                        bs_user.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_user);
                        break;
                    case "UNACCOUNTED":
                        Log.d(TAG, "jdoe drainType = UNACCOUNTED");
                        BatterySipperTemp bs_unac = new BatterySipperTemp("UNACCOUNTED", totalPowerMah);
                        bs_unac.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_unac);
                        break;
                    case "OVERCOUNTED":
                        Log.d(TAG, "jdoe drainType = OVERCOUNTED");
                        BatterySipperTemp bs_over = new BatterySipperTemp("OVERCOUNTED", totalPowerMah);
                        bs_over.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_over);
                        break;
                    case "CAMERA":
                        Log.d(TAG, "jdoe drainType = CAMERA");
                        BatterySipperTemp bs_camera = new BatterySipperTemp("CAMERA", totalPowerMah);
                        bs_camera.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_camera);
                        break;
                    case "OTHER":
                        Log.d(TAG, "jdoe drainType = OTHER");
                        BatterySipperTemp bs_other = new BatterySipperTemp("OTHER", totalPowerMah);
                        bs_other.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_other);
                        break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "jdoe exception in getUsageList(). Message: " + e.getMessage());
        }
        return batterySippers;
    }

    /**
     * Builds the same list as getUsageList with identical steps, including logging under
     * getUsageList's name.
     */
    public synchronized ArrayList<BatterySipperTemp> getUsageList1() {
        ArrayList<BatterySipperTemp> batterySippers = new ArrayList<>();
        try {
            Method methodGetUsageList = mHelper.getDeclaredMethod("getUsageList");
            List<? extends Object> sippers = (List<? extends Object>) methodGetUsageList.invoke(mInstance);
            // Null or empty input returns an empty list, just as in getUsageList.
            if (sippers == null || sippers.size() <= 0) {
                return batterySippers;
            }
            // Capacity is read once here, so every ratio in this call uses the same divisor.
            double capacity = getBatteryCapacity();
            Class<?> batterySipper = cl.loadClass("com.android.internal.os.BatterySipper");
            for (Object sipper : sippers) {
                // Reads the same enum name and rounded mAh as getUsageList, so both methods
                // produce identical entries for the same data.
                String drainType = batterySipper.getField("drainType").get(sipper).toString();
                double doublePowerMah = (double) batterySipper.getField("totalPowerMah").get(sipper);
                double totalPowerMah = new BigDecimal(doublePowerMah).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
                Log.d(TAG, "jdoe batterysipper drainType = " + drainType + totalPowerMah);
                switch (drainType) {
                    case "IDLE":
                        Log.d(TAG, "jdoe drainType = IDLE");
                        BatterySipperTemp bs_idle = new BatterySipperTemp("IDLE", totalPowerMah);
                        bs_idle.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_idle);
                        break;
                    case "CELL":
                        Log.d(TAG, "jdoe drainType = CELL");
                        BatterySipperTemp bs_cell = new BatterySipperTemp("CELL", totalPowerMah);
                        bs_cell.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_cell);
                        break;
                    case "PHONE":
                        Log.d(TAG, "jdoe drainType = PHONE");
                        BatterySipperTemp bs_phone = new BatterySipperTemp("PHONE", totalPowerMah);
                        bs_phone.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_phone);
                        break;
                    case "WIFI":
                        Log.d(TAG, "jdoe drainType = WIFI");
                        BatterySipperTemp bs_wifi = new BatterySipperTemp("WIFI", totalPowerMah);
                        bs_wifi.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_wifi);
                        break;
                    case "BLUETOOTH":
                        Log.d(TAG, "jdoe drainType = BLUETOOTH");
                        BatterySipperTemp bs_blt = new BatterySipperTemp("BLUETOOTH", totalPowerMah);
                        bs_blt.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_blt);
                        break;
                    case "SCREEN":
                        Log.d(TAG, "jdoe drainType = SCREEN");
                        BatterySipperTemp bs_screen = new BatterySipperTemp("SCREEN", totalPowerMah);
                        bs_screen.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_screen);
                        break;
                    case "FLASHLIGHT":
                        Log.d(TAG, "jdoe drainType = FLASHLIGHT");
                        BatterySipperTemp bs_fls = new BatterySipperTemp("FLASHLIGHT", totalPowerMah);
                        bs_fls.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_fls);
                        break;
                    case "APP":
                        // App entries are named "Uid_" plus the uid, matching the parsing in
                        // BatterySipperResourceHelper.
                        Method methodGetUid = batterySipper.getDeclaredMethod("getUid");
                        int uid = (int) methodGetUid.invoke(sipper);
                        Log.d(TAG, "jdoe drainType = APP uid = " + uid);
                        BatterySipperTemp bs_app = new BatterySipperTemp("Uid_" + uid, totalPowerMah);
                        bs_app.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_app);
                        break;
                    case "USER":
                        // User entries carry the userId after a "USER:" prefix, e.g. "USER:10".
                        int userId = (int) batterySipper.getField("userId").get(sipper);
                        Log.d(TAG, "jdoe drainType = USER userId = " + userId);
                        BatterySipperTemp bs_user = new BatterySipperTemp("USER:" + String.valueOf(userId), totalPowerMah);
                        bs_user.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_user);
                        break;
                    case "UNACCOUNTED":
                        Log.d(TAG, "jdoe drainType = UNACCOUNTED");
                        BatterySipperTemp bs_unac = new BatterySipperTemp("UNACCOUNTED", totalPowerMah);
                        bs_unac.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_unac);
                        break;
                    case "OVERCOUNTED":
                        Log.d(TAG, "jdoe drainType = OVERCOUNTED");
                        BatterySipperTemp bs_over = new BatterySipperTemp("OVERCOUNTED", totalPowerMah);
                        bs_over.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_over);
                        break;
                    case "CAMERA":
                        Log.d(TAG, "jdoe drainType = CAMERA");
                        BatterySipperTemp bs_camera = new BatterySipperTemp("CAMERA", totalPowerMah);
                        bs_camera.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_camera);
                        break;
                    case "OTHER":
                        Log.d(TAG, "jdoe drainType = OTHER");
                        BatterySipperTemp bs_other = new BatterySipperTemp("OTHER", totalPowerMah);
                        bs_other.setRatio((100 * totalPowerMah) / capacity);
                        batterySippers.add(bs_other);
                        break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "jdoe exception in getUsageList(). Message: " + e.getMessage());
        }
        return batterySippers;
    }



}
