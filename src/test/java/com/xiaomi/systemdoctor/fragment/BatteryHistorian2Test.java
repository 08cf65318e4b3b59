/*
 * Renders MainActivity's battery tab under native graphics against a hand-built BatteryStatsImpl.
 * It checks the statistics rows, title, chart and hardware-bar colours and the IMEI reveal. It
 * also checks that every row fits on a narrow screen, across rotations and during a rotation while
 * the history task is paused. The rows helper turns rows into name=value strings, and colours
 * draws a view into a bitmap and searches its pixels. Data arrives from a handler thread and a
 * pool task, so openBatteryTab and the bar check poll with idle, which mixes main-looper runs with
 * real sleeps.
 */
package com.xiaomi.systemdoctor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryStats.HistoryItem;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.BatteryStatsImpl.Timer;
import com.android.internal.os.BatteryStatsImpl.Uid;
import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.monitor.CpuMonitorFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryHistorian2Test {
    /**
     * Microseconds in a minute, the unit the timers store.
     */
    private static final long MIN_US = 60_000_000L;

    @After
    public void clearDevice() {
        BatteryStatsImpl.sDevice = null;
    }

    @Test
    public void batteryTabShowsTheDevicesStatisticsChartsTitleAndImei() throws Exception {
        BatteryStatsImpl s = new BatteryStatsImpl();
        // 300 min on battery is 5h; 120 min screen on leaves 3h off.
        s.onBattery.totalTimeUs = 300 * MIN_US;
        s.screenOn.totalTimeUs = 120 * MIN_US;
        // Brightness time per bin in minutes; the second bin, 45, is the one asserted as dim.
        long[] brightnessMin = {30, 45, 30, 15, 0};
        for (int i = 0; i < 5; i++) {
            s.screenBrightness[i].totalTimeUs = brightnessMin[i] * MIN_US;
        }
        s.phoneSignalScanning.totalTimeUs = 10 * MIN_US;
        s.mobileRadioActive.totalTimeUs = 20 * MIN_US;
        // Mobile bytes are the first two slots, 3 MB + 1 MB = 4.00MB; WLAN the last two, 512 MB +
        // 512 MB = 1.00GB.
        s.networkBytes[0] = 3 << 20;
        s.networkBytes[1] = 1 << 20;
        s.networkBytes[2] = 512 << 20;
        s.networkBytes[3] = 512 << 20;
        // Eleven kernel wakelocks, kwl_i held i minutes i times, so a top 10 by time drops kwl_1.
        for (int i = 1; i <= 11; i++) {
            s.kernelWakelocks.put("kwl_" + i, new Timer(i * MIN_US, i));
        }
        s.wakeupReasons.put("qcom,smd-modem", new Timer(MIN_US, 300));
        Uid app = new Uid();
        app.wakelocks.put("sync", new Uid.Wakelock(new Timer(40 * MIN_US, 12)));
        s.uids.put(10001, app);
        // 21 records 15 min apart: screen on for the first 2 h dropping 2 points a step, then 1 a step.
        for (int i = 0; i <= 20; i++) {
            HistoryItem h = new HistoryItem();
            h.cmd = HistoryItem.CMD_UPDATE;
            h.time = i * 15 * 60_000L;
            // Record 8 reaches 84 and record 20 reaches 72, so the 2 h with the screen on lose 16
            // points, 8.00 %/h, and the 3 h off lose 12, 4.00 %/h.
            h.batteryLevel = (byte) (i <= 8 ? 100 - 2 * i : 84 - (i - 8));
            // Only record 0 is plugged, GPS is on for records 10 to 14, record 16 is scanning and
            // the others carry signal bin i mod 5.
            h.states = (i < 8 ? HistoryItem.STATE_SCREEN_ON_FLAG : 0)
                    | (i == 0 ? HistoryItem.STATE_BATTERY_PLUGGED_FLAG : 0)
                    | (i >= 10 && i < 15 ? HistoryItem.STATE_GPS_ON_FLAG : 0)
                    | (i == 16 ? HistoryItem.STATE_PHONE_SCANNING_FLAG
                            : (i % 5) << HistoryItem.STATE_PHONE_SIGNAL_STRENGTH_SHIFT);
            h.states2 = i >= 4 && i < 13 ? HistoryItem.STATE2_WIFI_ON_FLAG : 0;
            s.history.add(h);
        }
        BatteryStatsImpl.sDevice = s;
        Context device = RuntimeEnvironment.getApplication();
        // The telephony feature is switched on and an IMEI set, so the title view has one to
        // reveal.
        shadowOf(device.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) device.getSystemService(Context.TELEPHONY_SERVICE)).setImei("864211030000013");

        MainActivity activity = openBatteryTab();
        List<String> rows = rows(activity);
        assertTrue(rows.contains("Time on battery=5h "));
        assertTrue(rows.contains("Screen on time=2h "));
        assertTrue(rows.contains("Screen off time=3h "));
        assertTrue(rows.contains("Screen on drain (%/h)=8.00 (Discharged: 16%)"));
        assertTrue(rows.contains("Screen off drain (%/h)=4.00 (Discharged: 12%)"));
        assertTrue(rows.contains("Mobile data=4.00MB"));
        assertTrue(rows.contains("WLAN data=1.00GB"));
        assertTrue(rows.contains("Mobile radio active time=20m "));
        assertTrue(rows.contains("Signal scanning time=10m "));
        assertTrue(rows.contains("brightness dim=45m "));
        int kernel = rows.indexOf("Kernel wakelocks (top 10)=");
        assertEquals("kwl_11=11m (11次)", rows.get(kernel + 1));
        assertEquals("kwl_2=2m (2次)", rows.get(kernel + 10));
        // One minute shows as 60s, so kwl_1's absence confirms the cut at ten.
        assertFalse(rows.contains("kwl_1=60s (1次)"));
        assertTrue(rows.contains("10001   sync=40m (12次)"));
        assertTrue(rows.contains("qcom,smd-modem=60s (300次)"));
        // The title counts hours on battery: 300 min gives 5.
        assertEquals("5 hr on battery", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The chart's line is anti-aliased, so it is matched by hue rather than by exact colour.
        assertTrue(colours(activity.findViewById(R.id.chart), R.color.pc_power_center_battery_good, true));
        View bar = activity.findViewById(R.id.hardware_bar);
        // The bar's paths are filled by a task of their own after the history arrives.
        for (int n = 0; n < 100 && !colours(bar, R.color.pc_power_center_screenon, false); n++) {
            idle();
        }
        for (int colour : new int[]{R.color.pc_power_center_screenon, R.color.pc_power_center_charing,
                R.color.pc_power_center_gpson, R.color.pc_power_center_wifi_running,
                R.color.pc_power_center_wakelock, R.color.pc_power_center_signal_strength_1,
                R.color.pc_power_center_signal_strength_6}) {
            assertTrue(colours(bar, colour, false));
        }

        // The IMEI is shown after three clicks on the action bar's custom view.
        TextView imei = (TextView) activity.getActionBar().getCustomView();
        for (int i = 0; i < 3; i++) {
            imei.performClick();
        }
        assertEquals("IMEI: 864211030000013", imei.getText().toString());
    }

    @Test
    public void withoutBatteryStatsOnlyHeaderRowsAndTheEmptyResultRow() throws Exception {
        // With no device the list still has four rows, with the statistics header first and
        // fourth.
        List<String> rows = rows(openBatteryTab());
        assertEquals(4, rows.size());
        assertEquals("Statistics result=", rows.get(0));
        assertEquals("Statistics result=", rows.get(3));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void everyRowShowsOnANarrowScreen() throws Exception {
        // Three long wakelock names wrap at 320 dp; every row must still be laid out and fit.
        wrappingRows();
        assertEveryRowShows(openBatteryTab(Screens.start()));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void turningThePhoneKeepsTheTabAndEveryRow() throws Exception {
        wrappingRows();
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        openBatteryTab(phone.get());
        // Moving to the CPU tab before turning checks that the current selection, not the first
        // tab, is restored.
        Screens.open(phone.get(), R.string.tab_cpu, CpuMonitorFragment.class);
        for (String turn : new String[]{"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(turn);
            // Robolectric recreates the activity but leaves showing its window to the caller.
            phone.configurationChange().visible();
            Screens.settle();
        }
        MainActivity activity = phone.get();
        // Index 2 is the CPU tab selected above; after two turns it stays selected, with its
        // fragment shown and the battery fragment hidden.
        assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
        assertFalse(activity.getFragmentManager().findFragmentByTag(CpuMonitorFragment.class.getName()).isHidden());
        assertTrue(activity.getFragmentManager().findFragmentByTag(BatteryHistorian2.class.getName()).isHidden());
        assertEveryRowShows(openBatteryTab(activity));
    }

    @Test
    public void turningThePhoneWhileTheHistoryLoads() throws Exception {
        wrappingRows();
        PausedExecutorService pool = new PausedExecutorService();
        // AsyncTasks queue on the paused pool until runAll, so the history task started before the
        // turn runs only after the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(pool);
        ActivityController<MainActivity> phone = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.open(phone.get(), R.string.tab_battery, BatteryHistorian2.class);
        RuntimeEnvironment.setQualifiers("+land");
        phone.configurationChange().visible();
        // The task started before the turn finishes for the screen that has gone.
        pool.runAll();
        Screens.settle();
        // The title is read from the recreated activity; 60 min on battery gives 1 hr.
        assertEquals("1 hr on battery", ((TextView) phone.get().findViewById(R.id.title)).getText().toString());
    }

    /** Three wakelock rows whose names wrap over several lines on a narrow screen. */
    private static void wrappingRows() {
        BatteryStatsImpl s = new BatteryStatsImpl();
        // One hour on battery and three wakelocks of 1, 2 and 3 min under uid 10001.
        s.onBattery.totalTimeUs = 60 * MIN_US;
        Uid app = new Uid();
        for (int i = 1; i <= 3; i++) {
            app.wakelocks.put("com.example.sync.adapter.holds.a.wakelock.whose.name.wraps.over.several.lines.on.a.narrow"
                    + ".screen." + i, new Uid.Wakelock(new Timer(i * MIN_US, i)));
        }
        s.uids.put(10001, app);
        BatteryStatsImpl.sDevice = s;
    }

    private static void assertEveryRowShows(MainActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.lv_battery_info);
        idle();
        // Equal counts mean the list laid out a child for every row, and the last child's bottom
        // lying within the list means none is cut off.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        assertTrue(list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
    }

    private static MainActivity openBatteryTab() throws InterruptedException {
        return openBatteryTab(Screens.start());
    }

    private static MainActivity openBatteryTab(MainActivity activity) throws InterruptedException {
        Screens.open(activity, R.string.tab_battery, BatteryHistorian2.class);
        TextView title = activity.findViewById(R.id.title);
        ListView list = activity.findViewById(R.id.lv_battery_info);
        // The list comes from the screen's handler thread, the title from a task on the pool.
        for (int n = 0; n < 200 && (title.length() == 0 || list.getAdapter() == null); n++) {
            idle();
        }
        return activity;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The real sleep gives the handler thread and the pool time to post before the next idle.
        Thread.sleep(20);
    }

    private static List<String> rows(MainActivity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_battery_info)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AttributeInfoBean bean = (AttributeInfoBean) adapter.getItem(i);
            // Trailing spaces are stripped from the name so that each row reads name=value.
            rows.add(bean.attributeName.replaceAll(" +$", "") + "=" + bean.attributeValue);
        }
        return rows;
    }

    /** Whether the view draws the colour: exactly, or as the dominant hue of an anti-aliased line. */
    private static boolean colours(View view, int colourRes, boolean hue) {
        int want = view.getContext().getColor(colourRes);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Hue mode accepts a pixel with alpha above 0x40, the same dominant channel as the
                // wanted colour and green within 0x30 of it; the scan stops at the first match.
                if (p == want || hue && (p >>> 24) > 0x40 && dominant(p) == dominant(want)
                        && Math.abs(((p >> 8) & 0xff) - ((want >> 8) & 0xff)) < 0x30) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int dominant(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        // A channel is dominant when it exceeds both others by more than 0x30, checked green (1),
        // red (0), then blue (2), else -1. For 0xFF20C040, green 0xC0 less 0x30 is 0x90, above
        // 0x40, so the result is 1.
        return g - 0x30 > Math.max(r, b) ? 1 : r - 0x30 > Math.max(g, b) ? 0 : b - 0x30 > Math.max(r, g) ? 2 : -1;
    }
}
