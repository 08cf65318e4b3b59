/*
 * Reads Android's hidden battery statistics through reflection: the time spent on battery, the
 * screen-on time, and the battery history records one at a time. The constructor loads the
 * framework classes and gets the shared stats object from BatteryStatsProxy. The public methods
 * then call hidden methods on that object. History is read with startIterate, then
 * getNextHistoryItem until it returns false, then finishIterate. Each record is decoded into a
 * HistoryItemWrapper. getBatteryStats builds a separate BatteryStatsImpl from the statistics bytes
 * the service parcels. Reflection exceptions that are caught are printed and turned into 0, false
 * or null.
 */
package com.xiaomi.systemdoctor.battery;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.xiaomi.systemdoctor.bean.HistoryItemWrapper;
import com.xiaomi.systemdoctor.bean.kernel.BatteryStatsProxy;
import com.xiaomi.systemdoctor.util.ReflectBuilderUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BatteryHistoryHelper {

    /**
     * BatteryStats提供接口
     */
    private Class mBatteryStatsImplClass; // BatteryStats.Impl类
    /**
     * The IBatteryStats stub class; getBatteryStats calls asInterface on it to turn the service
     * binder into a callable interface.
     */
    private Class mIBatteryStatsStub;
    /**
     * BatteryStats.HistoryItem; it is the parameter type used to look up getNextHistoryLocked.
     */
    private Class<?> batteryStats_HistoryItem_Class;
    private Class BatteryStatsHelperClass;
    /**
     * A single HistoryItem instance, created once and reused as the output buffer for every
     * getNextHistoryLocked call, so its fields only hold the most recent record.
     */
    private Object historyItemObject;
    /**
     * The receiver of every hidden-method call in this class; it comes from BatteryStatsProxy, not
     * from getBatteryStats.
     */
    private Object mBatteryStatsObject;

    private ClassLoader mClassLoader;
    /**
     * The BatteryStatsImpl class; each public method reloads it if the constructor failed to set
     * it.
     */
    private Class mBatteryStatsClass;
    private Context mContext;
    private static final String TAG = "BatteryHistoryHelper";

    /**
     * Picks the service name by platform level: "batterystats" from KitKat on, "batteryinfo"
     * before. Any caught reflection failure stops the remaining steps and leaves later fields
     * null. InstantiationException from newInstance is not caught and reaches the caller.
     */
    public BatteryHistoryHelper(Context context) throws InstantiationException {
        mClassLoader = context.getClassLoader();
        mContext = context;
        try {
            String service;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                service = "batterystats";
            } else {
                service = "batteryinfo";
            }
            Class serviceManagerClass = mClassLoader
                    .loadClass("android.os.ServiceManager");
            Method methodGetService = serviceManagerClass.getMethod(
                    "getService", String.class);
            IBinder binder = (IBinder) methodGetService.invoke(
                    serviceManagerClass, service);
            BatteryStatsHelperClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsHelper");
            BatteryStatsHelperClass.getConstructor(Context.class);
            // The stats object is shared through the proxy rather than built here, so all methods
            // read the same instance.
            mBatteryStatsObject = BatteryStatsProxy.getInstance(mContext).getBatteryStatsInstance();
            mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            mIBatteryStatsStub = mClassLoader.loadClass("com.android.internal.app.IBatteryStats$Stub");
            batteryStats_HistoryItem_Class = Class.forName("android.os.BatteryStats$HistoryItem");
            // Creating the history item here lets getNextHistoryItem reuse it instead of
            // allocating one per record.
            historyItemObject = batteryStats_HistoryItem_Class.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自上次充电以来的电池使用实时时间
     */
    public long getBatteryUsageRealtime() {
        if (mBatteryStatsClass == null) {
            try {
                mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Stays 0 if the reflective call throws one of the caught exceptions.
        long result = 0;
        try {
            // Hard-coded to 0 here, whereas getBatteryStats reads STATS_SINCE_CHARGED from the
            // class itself.
            int BatterStatus_STATS_SINCE_CHARGED = 0;
            //方法原型： public long computeBatteryRealtime(long elapsedRealtimeUs, int which)
            result = (Long) ReflectBuilderUtil.callStaticObjectMethod(mBatteryStatsClass, mBatteryStatsObject, "computeBatteryRealtime",
                    new Class[]{long.class, int.class},
                    SystemClock.elapsedRealtime() * 1000, BatterStatus_STATS_SINCE_CHARGED);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * 自上次充电以来的亮屏时间
     */
    public long getScreenOnTime() {
        if (mBatteryStatsClass == null) {
            try {
                mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        long result = 0;
        // elapsedRealtime is in milliseconds and the hidden API takes microseconds, so 5000 ms
        // becomes 5,000,000 µs.
        Long Time = SystemClock.elapsedRealtime() * 1000;
        int BatterStatus_STATS_SINCE_CHARGED = 0;
        try {
            // The on-battery realtime at this moment is passed on as the timestamp argument to
            // getScreenOnTime.
            long batteryrealtime = (Long) ReflectBuilderUtil.callStaticObjectMethod(mBatteryStatsClass, mBatteryStatsObject, "getBatteryRealtime",
                    new Class[]{long.class}, Time);
            result = (Long) ReflectBuilderUtil.callStaticObjectMethod(mBatteryStatsClass, mBatteryStatsObject, "getScreenOnTime",
                    new Class[]{long.class, int.class}, batteryrealtime, BatterStatus_STATS_SINCE_CHARGED);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 开始遍历历史电量信息
     */
    public boolean startIterate() {
        if (mBatteryStatsClass == null) {
            try {
                mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Returned unchanged as false when the call fails, so callers cannot tell a failure from
        // an empty history.
        boolean result = false;
        try {
            //方法原型:public boolean startIteratingHistoryLocked()
            result = ReflectBuilderUtil.callObjectMethod(mBatteryStatsObject, boolean.class, "startIteratingHistoryLocked", new Class[0]);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 结束遍历历史电量信息
     */
    public void finishIterate() {
        if (mBatteryStatsClass == null) {
            try {
                mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            //方法原型：public void finishIteratingHistoryLocked()
            ReflectBuilderUtil.callObjectMethod(mBatteryStatsObject, "finishIteratingHistoryLocked", new Class[0]);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取下一条历史电量信息
     *
     * @param historyItemWrapper 用于接收电量信息的对象
     * @return 是否存在下一条电量信息
     * @throws NoSuchFieldException
     */
    public boolean getNextHistoryItem(HistoryItemWrapper historyItemWrapper) throws NoSuchFieldException {
        // Unlike the other methods, this one returns false at once if the class still cannot be
        // loaded.
        if (mBatteryStatsClass == null) {
            try {
                mBatteryStatsClass = mClassLoader.loadClass("com.android.internal.os.BatteryStatsImpl");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        try {
            boolean result = false;
            // A ClassNotFoundException here is caught below and yields false.
            Class<?> batteryStats_HistoryTag_Class = Class.forName("android.os.BatteryStats$HistoryTag");
            //判断是否存在下一条电量信息
            result = (Boolean) ReflectBuilderUtil.callStaticObjectMethod(mBatteryStatsClass, mBatteryStatsObject, "getNextHistoryLocked",
                    new Class[]{batteryStats_HistoryItem_Class}, historyItemObject);
            // On false nothing is copied, and the wrapper keeps whatever values it held before.
            if (result) {
                /**
                 * 获取历史电量信息
                 */
                historyItemWrapper.cmd = (Byte) ReflectBuilderUtil.getObjectField(historyItemObject, "cmd");
                historyItemWrapper.time = (Long) ReflectBuilderUtil.getObjectField(historyItemObject, "time");
                historyItemWrapper.batteryLevel = (Byte) ReflectBuilderUtil.getObjectField(historyItemObject, "batteryLevel");
                historyItemWrapper.batteryStatus = (Byte) ReflectBuilderUtil.getObjectField(historyItemObject, "batteryStatus");
                historyItemWrapper.batteryHealth = (Byte) ReflectBuilderUtil.getObjectField(historyItemObject, "batteryHealth");
                historyItemWrapper.batteryPlugType = (Byte) ReflectBuilderUtil.getObjectField(historyItemObject, "batteryPlugType");
                historyItemWrapper.batteryTemperature = (Short) ReflectBuilderUtil.getObjectField(historyItemObject, "batteryTemperature");
                // A char on older platforms, a short on newer ones.
                Object batteryVoltage = ReflectBuilderUtil.getObjectField(historyItemObject, "batteryVoltage");
                // Casting a short through char keeps its 16 bits, so 4200 stays 4200 while -1
                // becomes 65535.
                historyItemWrapper.batteryVoltage = batteryVoltage instanceof Short ? (char) (short) (Short) batteryVoltage : (Character) batteryVoltage;

                // The WiFi bit is tested in states2, and every other flag below is tested in
                // states.
                int states2 = (Integer) ReflectBuilderUtil.getObjectField(historyItemObject, "states2");
                int states = (Integer) ReflectBuilderUtil.getObjectField(historyItemObject, "states");
                //states/states2中的状态位
                int WIFI_ON_FLAG = 0x10000000;
                int GPS_ON_FLAG = 0x20000000;
                int BATTERY_PLUGGED_FLAG = 0x00080000;
                int SCREEN_ON_FLAG = 0x00100000;
                int WAKE_LOCK_FLAG = 0x40000000;
                // 0x80000000 is a negative int in Java, but masking and comparing with 0 still
                // tests just the sign bit correctly.
                int CPU_RUNNING_FLAG = 0x80000000;
                historyItemWrapper.wifiOn = (states2 & WIFI_ON_FLAG) != 0;
                historyItemWrapper.gpsOn = (states & GPS_ON_FLAG) != 0;
                historyItemWrapper.charging = (states & BATTERY_PLUGGED_FLAG) != 0;
                historyItemWrapper.screenOn = (states & SCREEN_ON_FLAG) != 0;
                historyItemWrapper.wakelockOn = (states & WAKE_LOCK_FLAG) != 0;
                historyItemWrapper.cpuRunning = (states & CPU_RUNNING_FLAG) != 0;
                //获取信号强度
                int STATE_PHONE_STATE_SHIFT = 6;
                int STATE_PHONE_STATE_MASK = 0x7 << STATE_PHONE_STATE_SHIFT;
                int STATE_PHONE_SCANNING_FLAG = 0x00200000;
                int STATE_PHONE_SIGNAL_STRENGTH_SHIFT = 3;
                int STATE_PHONE_SIGNAL_STRENGTH_MASK = 0x7 << STATE_PHONE_SIGNAL_STRENGTH_SHIFT;
                int bin;
                //电话状态为3（关闭）时信号强度记为0
                if (((states & (STATE_PHONE_STATE_MASK)) >> STATE_PHONE_STATE_SHIFT) == 3) {
                    bin = 0;
                } else if ((states & STATE_PHONE_SCANNING_FLAG) != 0) {
                    bin = 1;
                } else {
                    // Bits 3–5 give 0–7, shifted up by 2 so that 0 and 1 are left for off and
                    // scanning. For example, states = 0x18 gives (0x18 & 0x38) >> 3 = 3, so bin =
                    // 5; the full range is 0 to 9.
                    bin = ((states & (STATE_PHONE_SIGNAL_STRENGTH_MASK)) >> STATE_PHONE_SIGNAL_STRENGTH_SHIFT) + 2;
                }
                historyItemWrapper.phoneSignalStrength = bin;
                historyItemWrapper.states = states;
                historyItemWrapper.states2 = states2;
                // Uses the typed getter, so no cast is needed here, unlike the boxed field reads
                // above.
                historyItemWrapper.eventCode = ReflectBuilderUtil.getObjectField(historyItemObject, "eventCode", int.class);

                /**
                 * 部分电量信息比较特殊,需要进行特殊处理
                 */
                Object eventTag_Object = ReflectBuilderUtil.getObjectField(historyItemObject, "eventTag");
                // A record with no tag leaves the wrapper's eventTag untouched, so a wrapper
                // reused across calls keeps the tag of an earlier record.
                if (eventTag_Object != null) {
                    String eventTag_string = (String) ReflectBuilderUtil.getObjectField(batteryStats_HistoryTag_Class, eventTag_Object, "string", String.class);
                    int eventTag_uid = (Integer) ReflectBuilderUtil.getObjectField(batteryStats_HistoryTag_Class, eventTag_Object, "uid", int.class);
                    //设置eventTag信息
                    if (eventTag_Object != null) {
                        historyItemWrapper.eventTag = new HistoryItemWrapper.EventTag();
                        historyItemWrapper.eventTag.string = eventTag_string;
                        historyItemWrapper.eventTag.uid = eventTag_uid;
                    }
                }
                // The NoSuchFieldException from a missing field is declared, not caught, so it
                // reaches the caller instead of becoming false.
                return true;
            } else {
                return false;
            }
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "getNextHistoryItem：ClassNotFoundException");
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "getNextHistoryItem：NoSuchMethodException");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.i(TAG, "getNextHistoryItem：IllegalAccessException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.i(TAG, "getNextHistoryItem：InvocationTargetException");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Relies on mIBatteryStatsStub and mBatteryStatsClass having been set by the constructor.
     * Returns null if any caught step fails, or a freshly unparceled BatteryStatsImpl otherwise.
     */
    Object getBatteryStats() throws InstantiationException {
        Object BatteryStatsObject = null;
        Parcel p = Parcel.obtain();
        try {
            /**
             * 获取BatteryStats
             */
            String service = (String) ReflectBuilderUtil.getStaticObjectField(Context.class, "BATTERY_STATS_SERVICE");
            IBinder binder = (IBinder) ReflectBuilderUtil.callStaticObjectMethod(mClassLoader.loadClass("android.os.ServiceManager"),
                    null, "getService", new Class[]{String.class}, service);
            Object batteryInfo = ReflectBuilderUtil.callStaticObjectMethod(mIBatteryStatsStub, null, "asInterface", new Class[]{IBinder.class}, binder);
            // getStatistics returns the service's stats as raw parcel bytes, which are rebuilt
            // locally below.
            byte[] data = (byte[]) ReflectBuilderUtil.callObjectMethod(batteryInfo, "getStatistics", new Class[0]);
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it must be reset
            // before createFromParcel or reading starts past the data.
            p.setDataPosition(0);
            Field f = mBatteryStatsClass.getField("CREATOR");
            // CREATOR is static, so the object passed to get is ignored.
            Parcelable.Creator batteryStatsImpl_CREATOR = (Parcelable.Creator) f.get(mBatteryStatsClass);
            BatteryStatsObject = batteryStatsImpl_CREATOR.createFromParcel(p);

            /**
             * 调用distributeWorkLocked
             */
            int BatterStatus_STATS_SINCE_CHARGED = (Integer) ReflectBuilderUtil.getStaticObjectField(mBatteryStatsClass, "STATS_SINCE_CHARGED");
            Method method1 = mBatteryStatsClass.getDeclaredMethod("distributeWorkLocked", int.class);
            method1.invoke(BatteryStatsObject, BatterStatus_STATS_SINCE_CHARGED);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not parsing succeeded, so the obtained Parcel goes back to the pool
            // on every path.
            p.recycle();
        }
        return BatteryStatsObject;
    }

}
