/*
 * Drives the power-diagnosis tab of MainActivity end to end under Robolectric. Each test puts a
 * BatteryStatsImpl into the static sDevice slot, then starts or refreshes the activity. It runs
 * the fragment's background looper, then the main looper, and reads the list rows, hint text,
 * result log, detail pages and started services that come out. setUp clears sDevice and the files
 * under DEVICE and RESULT, so no test sees another test's output. The draining and healthy
 * fixtures give their times in microseconds through MIN, so each expected duration and percentage
 * in the assertions can be traced back to the numbers in those builders.
 */
package com.xiaomi.systemdoctor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryStats.HistoryItem;
import android.os.Handler;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.os.BatteryStatsImpl.Timer;
import com.miui.powerkeeper.ConfigureProvider;
import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.ui.ResultActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PowerDiagnosisTest {
    /**
     * Timer totals and uid CPU times are in microseconds, so n * MIN is n minutes; HistoryItem
     * times are in milliseconds instead.
     */
    private static final long MIN = 60_000_000L; // one minute in µs
    /**
     * Report file the diagnosis writes; it is deleted before each test, so a read sees only the
     * current test's run.
     */
    private static final File RESULT = new File("/data/data/com.xiaomi.systemdoctor/cache/draft/power_diagnose_result.log");
    /**
     * Directory whose su.log and selinux_enforce files are checked after teardown; both are
     * deleted first, so the wait loop in the first test only stops on a fresh write.
     */
    private static final File DEVICE = new File("/data/stub-device");

    /**
     * Configuration rows whose featureStatus and userConfigureStatus decide whether the
     * cloud-control hint takes the place of the problem rows.
     */
    private ConfigureProvider powerKeeper;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        RESULT.delete();
        new File(DEVICE, "su.log").delete();
        new File(DEVICE, "selinux_enforce").delete();
        // A null sDevice is the no-statistics case, which hintFollowsEachDeviceState expects to
        // show "Battery statistics are not available.".
        BatteryStatsImpl.sDevice = null;
        powerKeeper = ConfigureProvider.install();
        // Uids 10050 and 10060 match the Uid entries in draining(), so the rows are labelled Drain
        // and Holder instead of raw uids.
        Screens.installApp("com.example.drain", "Drain", 10050);
        Screens.installApp("com.example.holder", "Holder", 10060);
    }

    @Test
    public void drainingDeviceShowsItsProblemRowsAndHandsOnTheReport() throws Exception {
        cloudControl(true);
        BatteryStatsImpl.sDevice = draining();
        List<String> rows = start();

        // Worked figures: the bright bucket is 50 of 120 screen-on minutes = 41.67%, and poor
        // signal is 240 of 600 minutes = 40.00%. 71 -> 66 is the single 5-level step, BgCPU is 180
        // min = 3h, and sync is 300 min = 5h.
        assertTrue(rows.containsAll(List.of("Screen brightness too high", "brightness bright | 50m  (41.67%)",
                "Poor mobile signal", "poor:  | 4h  (40.00%)", "battery level: | 71 -> 66",
                "Kernel Wake lock qcom_rx | 5h ", "Wakeup reason 57 qcom,smd | 10m (12000次)",
                "Drain | Background CPU too high", "Total BgCPU: | 3h ", "Holder | Wakelock held too long",
                "Wake lock 10060 sync:  | 5h ")));
        // The PowerManagerService kernel wake lock is the longest in the fixture at 7 h, yet it
        // must not appear in any row.
        assertFalse(String.join("\n", rows).contains("PowerManagerService"));
        assertEquals(View.GONE, hint().getVisibility());
        // The report on disk must carry the same row text as the list.
        assertTrue(read(RESULT).contains("Wakeup reason 57 qcom,smd | 10m (12000次)"));
        // Starting the screen hands a report to a service whose intent carries bugreportTypeID
        // 117.
        assertEquals(117, nextReport().getIntExtra("bugreportTypeID", 0));

        // Destroying the activity must lead to "setenforce 1" being written, and that happens off
        // the test thread, so the loop polls up to 200 × 20 ms = 4 s for selinux_enforce before
        // both files are read.
        controller.destroy();
        for (int i = 0; i < 200 && !new File(DEVICE, "selinux_enforce").exists(); i++) {
            Thread.sleep(20);
        }
        assertEquals("setenforce 1\n", read(new File(DEVICE, "su.log")));
        assertEquals("1\n", read(new File(DEVICE, "selinux_enforce")));
    }

    @Test
    public void rowClicksOpenTheDetailWithItsFigures() throws Exception {
        cloudControl(true);
        BatteryStatsImpl.sDevice = draining();
        start();
        // BgCPU is 180 of 600 minutes = 30.00% of on battery. The sync lock and qcom_rx are each
        // 300 of the 480 screen-off minutes = 62.50%. 12000 wakeups over 8 screen-off hours = 1500
        // per hour.
        assertTrue(detail(click("Total BgCPU:"), "Drain", "cpu").contains("Total BgCPU: | 3h  (30.00% of on battery)"));
        assertTrue(detail(click("Wake lock"), "Holder", "partial wakelock")
                .contains("Wake lock sync: | 5h (1 times), 62.50% of screen off"));
        assertTrue(detail(click("Kernel Wake lock"), "Kernel Wake lock qcom_rx", "kernel wakelock")
                .contains("Total: | 5h (40 times), 62.50% of screen off"));
        assertTrue(detail(click("Wakeup reason"), "Wakeup reason 57 qcom,smd", "kernel wakeup")
                .contains("Per hour screen off: | 1500"));
        // The jump sits at history item 30, whose time is 30 × 600 000 ms = 5 h.
        assertTrue(detail(click("battery level"), "battery level:", "batteryjump").contains("battery level: | 71 -> 66 at 5h "));

        // A tap after a refresh has rebuilt the rows in the background, before the list shows them.
        BatteryStatsImpl.sDevice = healthy(600);
        // Pausing holds the rebuild that pause/resume queues on the background looper. idle() then
        // runs it while the main looper is left alone, so the list still shows the draining rows.
        // The tap must resolve to the row on screen, Holder, not to the rebuilt healthy data.
        background().pause();
        controller.pause().resume();
        background().idle();
        assertEquals("Holder", click("Wake lock").getStringExtra("name"));
        // Returns the background looper to normal running for any later work.
        background().unPause();
    }

    @Test
    public void hintFollowsEachDeviceState() throws Exception {
        start();
        // With no statistics, the hint text is also the whole content of the result log.
        assertEquals("Battery statistics are not available.", hint().getText().toString());
        assertEquals("Battery statistics are not available.\n", read(RESULT));

        BatteryStatsImpl.sDevice = healthy(60);
        refresh();
        // healthy(60) is one hour on battery, below the two-hour minimum in the hint.
        assertEquals("Diagnosis needs 2 to 24 hours on battery since the last charge.", hint().getText().toString());

        BatteryStatsImpl.sDevice = draining();
        refresh();
        // Without a cloudControl call, the draining device gets the cloud-control hint instead of
        // rows.
        assertEquals("Power cloud control is off; an update has been requested.", hint().getText().toString());

        // Once cloud control is on (ultimate counts as on), the rows replace the earlier hint, and a later hint shows again.
        powerKeeper.set(0, "userConfigureStatus", "ultimate");
        refresh();
        assertEquals(View.GONE, hint().getVisibility());
        // healthy(600) has 10 h on battery and nothing to report, so the hint comes back visible
        // with the normal-drain text.
        BatteryStatsImpl.sDevice = healthy(600);
        refresh();
        assertEquals(View.VISIBLE, hint().getVisibility());
        assertEquals("Battery drain is normal.", hint().getText().toString());
    }

    @Test
    public void typeReportIsHandedOnOncePerHour() throws Exception {
        start();
        // The first start sends a report even with no statistics; an immediate refresh sends none.
        assertEquals(117, nextReport().getIntExtra("bugreportTypeID", 0));
        refresh();
        assertNull(nextReport());

        BatteryStatsImpl.sDevice = healthy(600);
        // A different stats object brings a fresh report, and a repeat refresh again sends none.
        refresh();
        assertEquals(117, nextReport().getIntExtra("bugreportTypeID", 0));
        refresh();
        assertNull(nextReport());
        // Adding 61 minutes of on-battery time takes it past the hour, so the next refresh sends
        // another report.
        BatteryStatsImpl.sDevice.onBattery.totalTimeUs += 61 * MIN;
        refresh();
        assertEquals(117, nextReport().getIntExtra("bugreportTypeID", 0));
    }

    /** 10 h on battery, 2 h of it screen on; every kind of problem the diagnosis looks for. */
    private static BatteryStatsImpl draining() {
        BatteryStatsImpl s = healthy(600);
        // 120 of 600 minutes screen on leaves 480 screen-off minutes, the base of every "of screen
        // off" figure.
        s.screenOn = new Timer(120 * MIN, 3);
        // Brightness minutes per bucket sum to the 120 screen-on minutes; the last bucket, 50 min,
        // becomes the bright row.
        long[] brightness = {10, 0, 0, 60, 50};
        // Signal minutes per strength bucket sum to 600; bucket 1, 240 min, becomes the poor row.
        long[] signal = {60, 240, 120, 180, 0, 0};
        for (int i = 0; i < 6; i++) {
            s.phoneSignalStrength[i] = new Timer(signal[i] * MIN, 1);
            // phoneSignalStrength is filled with six buckets but screenBrightness with only five,
            // hence the guard.
            if (i < 5) {
                s.screenBrightness[i] = new Timer(brightness[i] * MIN, 1);
            }
        }
        // A level step every 10 min, one of them a jump of 5; the first 2 h with the screen on.
        for (int i = 0, level = 100; i < 60; i++, level -= i == 30 ? 5 : 1) {
            HistoryItem h = new HistoryItem();
            h.cmd = HistoryItem.CMD_UPDATE;
            h.time = i * 600_000L;
            h.batteryLevel = (byte) level;
            // Items 0–11 cover the first 12 × 10 min = 2 h, matching screenOn.
            h.states = i < 12 ? HistoryItem.STATE_SCREEN_ON_FLAG : 0;
            s.history.add(h);
        }
        s.kernelWakelocks.put("Kernel Wake lock qcom_rx", new Timer(300 * MIN, 40));
        // Longest kernel wake lock in the fixture, which the first test requires to be absent from
        // the rows.
        s.kernelWakelocks.put("PowerManagerService.WakeLocks", new Timer(420 * MIN, 900));
        s.kernelWakelocks.put("Kernel Wake lock alarm", new Timer(MIN, 5));
        // 12000 counts over 8 screen-off hours gives the 1500 per hour on its detail page.
        s.wakeupReasons.put("Wakeup reason 57 qcom,smd", new Timer(10 * MIN, 12000));
        s.wakeupReasons.put("Wakeup reason 200 rtc", new Timer(MIN, 10));
        BatteryStatsImpl.Uid drain = new BatteryStatsImpl.Uid();
        // 180 minutes of user CPU under uid 10050 gives the 3h BgCPU row.
        drain.userCpuUs = 180 * MIN;
        s.uids.put(10050, drain);
        BatteryStatsImpl.Uid holder = new BatteryStatsImpl.Uid();
        // One 300-minute acquisition under uid 10060, shown as "5h (1 times)".
        holder.wakelocks.put("sync", new BatteryStatsImpl.Uid.Wakelock(new Timer(300 * MIN, 1)));
        s.uids.put(10060, holder);
        return s;
    }

    /** minutes on battery, 3 h of it screen on (or all of it), no drain. */
    private static BatteryStatsImpl healthy(long minutes) {
        BatteryStatsImpl s = new BatteryStatsImpl();
        s.onBattery = new Timer(minutes * MIN, 1);
        // min caps screen-on time at 3 h, so a 60-minute run is screen on throughout.
        s.screenOn = new Timer(Math.min(180, minutes) * MIN, 1);
        s.startClockTime = 1_700_000_000_000L;
        return s;
    }

    private void cloudControl(boolean on) {
        // Writes row 0's featureStatus as "true" or "false" and resets userConfigureStatus to
        // "normal", undoing any "ultimate" set earlier.
        powerKeeper.set(0, "featureStatus", String.valueOf(on));
        powerKeeper.set(0, "userConfigureStatus", "normal");
    }


    /** MainActivity opens on the power-diagnosis tab. */
    private List<String> start() throws Exception {
        // setup() takes the activity through create, start and resume; settle then drains both
        // loopers, so the list holds finished rows before they are read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return rows(list().getAdapter());
    }

    private void refresh() throws Exception {
        // The pause/resume pair is what makes the fragment rebuild; settle then waits for that
        // rebuild.
        controller.pause().resume();
        settle();
    }

    private void settle() throws Exception {
        // Runs the background looper first, then the main one, so anything the background pass
        // posts to the main looper also runs in this call.
        background().idle();
        ShadowLooper.idleMainLooper();
    }

    private ShadowLooper background() throws Exception {
        // Finds the fragment by its class name used as a tag, then reads BaseFragment's private
        // mBackgroundHandler by reflection; renaming that field breaks every test here.
        BaseFragment screen = (BaseFragment) controller.get().getFragmentManager()
                .findFragmentByTag(PowerDiagnosisFragment.class.getName());
        java.lang.reflect.Field f = BaseFragment.class.getDeclaredField("mBackgroundHandler");
        f.setAccessible(true);
        return shadowOf(((Handler) f.get(screen)).getLooper());
    }

    private ListView list() {
        return controller.get().findViewById(R.id.lv_list);
    }

    private TextView hint() {
        return controller.get().findViewById(R.id.tv_friendly_hint);
    }

    private Intent click(String prefix) {
        ListAdapter adapter = list().getAdapter();
        // Takes the first row whose attributeName starts with the prefix, so "Wake lock" does not
        // match the "Kernel Wake lock" rows. A missing row fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((AttributeInfoBean) adapter.getItem(i)).attributeName.startsWith(prefix)) {
                list().performItemClick(null, i, i);
                return shadowOf(controller.get()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    private static List<String> detail(Intent intent, String name, String reason) throws Exception {
        assertEquals(name, intent.getStringExtra("name"));
        assertEquals(reason, intent.getStringExtra("reason"));
        Activity page = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        ListView list = page.findViewById(R.id.lv_list);
        // The detail list fills after setup returns, so this polls up to 250 × 20 ms = 5 s, idling
        // the main looper on each pass, then returns whatever rows are there.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return rows(list.getAdapter());
    }

    private static Intent nextReport() {
        // Takes the next started service intent off the queue, or null when none is left; that
        // null is how the once-per-hour test detects a skipped report.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AttributeInfoBean row = (AttributeInfoBean) adapter.getItem(i);
            // Rows with a title show only the title; other rows become "name | value", e.g. "Total
            // BgCPU: | 3h ".
            rows.add(android.text.TextUtils.isEmpty(row.attributeTitle) ? row.attributeName + " | " + row.attributeValue : row.attributeTitle);
        }
        return rows;
    }

    private static String read(File file) throws Exception {
        // Decodes the bytes with the platform default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
