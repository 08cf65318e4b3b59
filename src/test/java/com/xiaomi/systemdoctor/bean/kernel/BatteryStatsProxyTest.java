/*
 * Exercises BatteryStatsProxy and BatteryHistoryLoadManager over a hand-built BatteryStatsImpl
 * placed in the static sDevice slot, which @After clears. The tests check that the proxy reads
 * whatever device is current and that microsecond timers come back in milliseconds. They also
 * check how per-app records pick their maxima and how history items decode into HistoryData,
 * including under a reader that fails.
 */
package com.xiaomi.systemdoctor.bean.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.BatteryStats.HistoryItem;

import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.BatteryStatsImpl.Counter;
import com.android.internal.os.BatteryStatsImpl.Timer;
import com.android.internal.os.BatteryStatsImpl.Uid;
import com.xiaomi.systemdoctor.battery.BatteryHistoryLoadManager;
import com.xiaomi.systemdoctor.bean.HistoryData;
import com.xiaomi.systemdoctor.bean.base.AppStatusRecord;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorUtil.TimerEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatsProxyTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void clearDevice() {
        BatteryStatsImpl.sDevice = null;
    }

    /**
     * getInstance hands back a shared proxy, so the device is placed first and one read goes
     * through it before the test uses it.
     */
    private BatteryStatsProxy proxyOver(BatteryStatsImpl device) {
        BatteryStatsImpl.sDevice = device;
        BatteryStatsProxy proxy = BatteryStatsProxy.getInstance(ctx);
        proxy.getBatteryStatsInstance();
        return proxy;
    }

    @Test
    public void eachCallTakesTheDevicesCurrentStatsAndNoneGivesNullZeroAndEmptyLists() {
        BatteryStatsProxy proxy = proxyOver(null);
        assertNull(proxy.getBatteryStatsInstance());
        // With no device, every query gives null, zero or an empty list rather than throwing.
        assertEquals(0, proxy.getWifiOnTime(0, 0));
        assertTrue(proxy.getKernelWakeups(ctx, 0, true).isEmpty());
        assertTrue(proxy.getAppStatusRecord(ctx, 0, 0, 0).isEmpty());
        // The same proxy sees a device installed after it was made.
        BatteryStatsImpl.sDevice = new BatteryStatsImpl();
        assertNotNull(proxy.getBatteryStatsInstance());
    }

    @Test
    public void screenOffTimeIsBatteryTimeLessScreenOnAndNeverNegative() {
        BatteryStatsImpl device = new BatteryStatsImpl();
        // 5 s on battery less 2 s screen on gives 3 s off, in microseconds as stored.
        device.onBattery.totalTimeUs = 5_000_000;
        device.screenOn.totalTimeUs = 2_000_000;
        BatteryStatsProxy proxy = proxyOver(device);
        assertEquals(3_000_000, proxy.getScreenOffTime(0, 0));
        // 6 s screen on against 5 s on battery would give -1 s; the result is held at 0.
        device.screenOn.totalTimeUs = 6_000_000;
        assertEquals(0, proxy.getScreenOffTime(0, 0));
    }

    @Test
    public void wakelockRowsAreInMsAndTimersWithNothingGiveNoRow() {
        BatteryStatsImpl device = new BatteryStatsImpl();
        Uid uid = new Uid();
        // 1,500,000 us becomes 1500 ms with count 2; a timer with zero time and count, and a
        // wakelock with no partial timer, both give no row.
        uid.wakelocks.put("sync", new Uid.Wakelock(new Timer(1_500_000, 2)));
        uid.wakelocks.put("never", new Uid.Wakelock(new Timer(0, 0)));
        uid.wakelocks.put("full only", new Uid.Wakelock(null));
        device.uids.put(10042, uid);
        // Zero time with a count of 4 is still kept, so either a time or a count is enough for a
        // kernel row.
        device.kernelWakelocks.put("PowerManagerService.Display", new Timer(0, 4));
        BatteryStatsProxy proxy = proxyOver(device);

        ArrayList<TimerEntry> partial = proxy.getWakelockStats1(ctx, 0, 0, 0);
        assertEquals(1, partial.size());
        assertEquals(10042, partial.get(0).mUid);
        assertEquals("sync", partial.get(0).mName);
        assertEquals(1500, partial.get(0).mTime);
        assertEquals(2, partial.get(0).mCount);
        ArrayList<TimerEntry> kernel = proxy.getKernelWakelockStats1(ctx, 0, true);
        assertEquals(1, kernel.size());
        assertEquals(4, kernel.get(0).mCount);
    }

    @Test
    public void appRecordTakesCpuSumLongestWakelockBusiestAlarmRadioAndGps() {
        BatteryStatsImpl device = new BatteryStatsImpl();
        Uid uid = new Uid();
        // CPU is user plus system: 3 s + 1 s = 4000 ms.
        uid.userCpuUs = 3_000_000;
        uid.systemCpuUs = 1_000_000;
        uid.foregroundActivity = new Timer(500_000, 1);
        uid.wakelocks.put("short", new Uid.Wakelock(new Timer(1_000_000, 9)));
        // The wakelock is chosen by time, so long at 7 s wins over short despite its 9
        // acquisitions.
        uid.wakelocks.put("long", new Uid.Wakelock(new Timer(7_000_000, 1)));
        Uid.Pkg pkg = new Uid.Pkg();
        pkg.wakeupAlarms.put("rare", new Counter(3));
        // The alarm is chosen by count: often with 40 over rare with 3.
        pkg.wakeupAlarms.put("often", new Counter(40));
        uid.packages.put("com.example.app", pkg);
        uid.mobileRadioActiveUs = 2_000_000;
        // Only the sensor keyed -10000 counts toward GPS, giving 9000 ms; sensor 5's 99 s is
        // ignored.
        uid.sensors.put(-10000, new Uid.Sensor(new Timer(9_000_000, 1)));
        uid.sensors.put(5, new Uid.Sensor(new Timer(99_000_000, 1)));
        device.uids.put(1000, uid);

        List<AppStatusRecord> records = proxyOver(device).getAppStatusRecord(ctx, 0, 0, 0);
        assertEquals(1, records.size());
        AppStatusRecord r = records.get(0);
        // Uid 1000, with no installed package, is named Android OS.
        assertEquals("Android OS", r.getName());
        assertEquals(4000, r.getCpuTime());
        assertEquals(500, r.getForeground());
        assertEquals("long", r.getWakeName());
        assertEquals(7000, r.getWakelockTime());
        assertEquals("often", r.getWakeupName());
        assertEquals(40, r.getWakeupTime());
        assertEquals(2000, r.getMobile());
        assertEquals(9000, r.getGps());
    }

    @Test
    public void historyRecordsDecodeFlagsSignalBinAndShortVoltage() {
        BatteryStatsImpl device = new BatteryStatsImpl();
        int[] states = {
                HistoryItem.STATE_SCREEN_ON_FLAG | HistoryItem.STATE_BATTERY_PLUGGED_FLAG
                        | 3 << HistoryItem.STATE_PHONE_SIGNAL_STRENGTH_SHIFT,
                HistoryItem.STATE_GPS_ON_FLAG | HistoryItem.STATE_PHONE_SCANNING_FLAG,
                3 << HistoryItem.STATE_PHONE_STATE_SHIFT | HistoryItem.STATE_PHONE_SCANNING_FLAG};
        for (int i = 0; i < states.length; i++) {
            HistoryItem h = new HistoryItem();
            h.cmd = HistoryItem.CMD_UPDATE;
            // Times 0, 1000 and 2000 with levels 90, 89 and 88, so the third record reports 88.
            h.time = 1000 * i;
            h.batteryLevel = (byte) (90 - i);
            h.batteryVoltage = 4123;
            h.states = states[i];
            // Only record 1 has the WLAN flag in states2, so it alone reports wifiOn.
            h.states2 = i == 1 ? HistoryItem.STATE2_WIFI_ON_FLAG : 0;
            device.history.add(h);
        }
        BatteryStatsImpl.sDevice = device;

        List<HistoryData> list = BatteryHistoryLoadManager.getInstance().getHistoryList(ctx);
        assertEquals(3, list.size());
        HistoryData first = list.get(0);
        assertTrue(first.isDeltaData() && first.screenOn && first.charging && !first.wifiOn);
        assertEquals(5, first.phoneSignalStrength);
        assertEquals(4123, first.batteryVoltage);
        HistoryData second = list.get(1);
        assertTrue(second.gpsOn && second.wifiOn && !second.screenOn);
        assertEquals(1, second.phoneSignalStrength);
        assertEquals(0, list.get(2).phoneSignalStrength);
        assertEquals(88, list.get(2).batteryLevel);
        assertFalse(list.get(2).gpsOn);

        // A history read that fails ends the list instead of repeating the last record.
        BatteryStatsImpl.sDevice = new BatteryStatsImpl() {
            int reads;

            @Override
            public synchronized boolean getNextHistoryLocked(HistoryItem out) {
                if (reads++ < 2) {
                    throw new IllegalStateException("history busy");
                }
                return false;
            }
        };
        // The records are copied in so that the empty list comes from the failing reader, not from
        // an empty history.
        BatteryStatsImpl.sDevice.history.addAll(device.history);
        assertTrue(BatteryHistoryLoadManager.getInstance().getHistoryList(ctx).isEmpty());
    }
}
