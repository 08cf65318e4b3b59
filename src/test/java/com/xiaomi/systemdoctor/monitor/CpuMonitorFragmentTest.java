/*
 * Exercises the CPU tab. layOutCpus writes the present range and each core's current frequency
 * under CPU. The tests then open the tab and check the per-core grid, the process list, sampling
 * as the chart and list switches change, and the load-average overlay service. Another test checks
 * that frequency files are closed. processLineRules calls ProcessInfo's line parsing directly, and
 * rows is shared with CpuFreqHistroyActivityTest.
 */
package com.xiaomi.systemdoctor.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.CpuInfoBean;
import com.xiaomi.systemdoctor.bean.ProcessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuMonitorFragmentTest {
    /**
     * Root of the per-core files the tab reads.
     */
    static final String CPU = "/sys/devices/system/cpu/";

    /**
     * Writes the present range, such as "0-3", and the kHz frequencies to cpu0, cpu1 and so on in
     * order.
     */
    static void layOutCpus(String present, int... freqs) throws IOException {
        Screens.write(CPU + "present", present + "\n");
        for (int i = 0; i < freqs.length; i++) {
            Screens.write(CPU + "cpu" + i + "/cpufreq/scaling_cur_freq", freqs[i] + "\n");
        }
    }

    @Test
    public void chartsProcessesAndSwitches() throws Exception {
        layOutCpus("0-3", 1800000, 1200000, 800000, 2457600);
        // Each process line gives a pid, a name and two times whose sum over window_ms is its
        // share. com.bar is 3500/10000 = 35%, com.foo 1200/10000 = 12%, and system_server
        // 525/10000 = 5.25%, shown as 5. The idle line at 0 and the malformed line are not listed.
        Screens.write("/data/stub-device/processes", "window_ms 10000\n1234 com.foo 1000 200\n"
                + "99 system_server 300 225\n5 idle 0 0\ntruncated 7% entry\n4321 com.bar 2500 1000\n");
        MainActivity activity = Screens.start();
        Screens.open(activity, R.string.tab_cpu, CpuMonitorFragment.class);

        GridView grid = activity.findViewById(R.id.gv_cpu_group);
        List<String> charts = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            CpuInfoBean cpu = (CpuInfoBean) grid.getAdapter().getItem(i);
            charts.add(cpu.name + " " + cpu.lastedFreq);
        }
        // kHz values are formatted as 1800000 → 1.8 GHz and 800000 → 800 MHz.
        assertEquals(Arrays.asList("cpu0 1.8 GHz", "cpu1 1.2 GHz", "cpu2 800 MHz", "cpu3 2.46 GHz"), charts);
        // Rows are ordered by share, highest first.
        assertEquals(Arrays.asList("com.bar: 35％", "com.foo: 12％", "system_server: 5％"),
                rows(((ListView) activity.findViewById(R.id.lv_cpu)).getAdapter()));

        TextView chartSwitch = activity.findViewById(R.id.tv_switch_chart);
        assertEquals("CPU frequency chart (tap to close)", chartSwitch.getText().toString());
        CpuInfoBean cpu0 = (CpuInfoBean) grid.getAdapter().getItem(0);
        // With the chart closed, no sample is added over 2 s; reopening it adds exactly one sample
        // within 1 s.
        activity.findViewById(R.id.rl_switch_chart).performClick();
        assertEquals("CPU frequency chart (tap to open)", chartSwitch.getText().toString());
        int samples = cpu0.rateBeans.size();
        Screens.advance(2000);
        assertEquals(samples, cpu0.rateBeans.size());
        chartSwitch.performClick();
        Screens.advance(1000);
        assertEquals(samples + 1, cpu0.rateBeans.size());
        activity.findViewById(R.id.ll_switch_list).performClick();
        assertEquals("CPU process list (tap to open)", ((TextView) activity.findViewById(R.id.tv_switch_list)).getText().toString());

        TextView overlay = activity.findViewById(R.id.tv_switch_floatflame);
        // Cleared so that getNextStartedService returns the overlay's start, not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        overlay.performClick();
        assertEquals("Close CPU load average overlay", overlay.getText().toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.android.systemui.LoadAverageService", started.getComponent().getClassName());
        overlay.performClick();
        assertEquals("Open CPU load average overlay", overlay.getText().toString());
        // The second tap must stop the same component the first tap started.
        assertEquals(started.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void singleCpuPresentAndSixtySampleHistory() throws Exception {
        // A present value of "0" gives a single core.
        layOutCpus("0", 600000);
        MainActivity activity = Screens.start();
        Screens.open(activity, R.string.tab_cpu, CpuMonitorFragment.class);
        GridView grid = activity.findViewById(R.id.gv_cpu_group);
        assertEquals(1, grid.getAdapter().getCount());
        CpuInfoBean cpu0 = (CpuInfoBean) grid.getAdapter().getItem(0);
        activity.findViewById(R.id.ll_switch_list).performClick();
        // After 70 one-second ticks only 60 samples remain, so the history keeps just the latest
        // 60.
        for (int second = 0; second < 70; second++) {
            Screens.advance(1000);
        }
        assertEquals(60, cpu0.rateBeans.size());
        assertEquals("600 MHz", cpu0.lastedFreq);
    }

    @Test
    public void offlineCoreIsSkippedAndEachFrequencyFileClosed() throws Exception {
        layOutCpus("0-2", 1800000, 1200000, 800000);
        // cpu1's frequency file is gone, yet cpu2's cell must still show its own 800 MHz; the gap
        // must not shift later cores.
        new File(CPU + "cpu1/cpufreq/scaling_cur_freq").delete();
        MainActivity activity = Screens.start();
        CpuMonitorFragment monitor = (CpuMonitorFragment) Screens.open(activity, R.string.tab_cpu, CpuMonitorFragment.class);
        assertEquals("800 MHz", ((CpuInfoBean) ((GridView) activity.findViewById(R.id.gv_cpu_group)).getAdapter().getItem(2)).lastedFreq);

        // Rewrites the files, restoring cpu1's, before open descriptors are counted.
        layOutCpus("0-2", 1800000, 1200000, 800000);
        // /proc/self/fd lists this process's open descriptors. Thirty rounds over three files
        // would add about 90 if none were closed, so growth under 10 shows each read closes its
        // file.
        int open = new File("/proc/self/fd").list().length;
        for (int round = 0; round < 30; round++) {
            monitor.getCpuRatesData();
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    @Test
    public void processLineRules() {
        // A valid line has a percent followed by pid/name.
        assertTrue(ProcessInfo.isValidProInfoLine("  12% 1234/com.foo: 10% user + 2% kernel"));
        assertFalse(ProcessInfo.isValidProInfoLine("truncated 7% entry"));
        // A percent that is not a number parses to -1.
        assertEquals(-1, new ProcessInfo("n/a% 77/com.baz: 1% user").mPercent);
    }

    static List<String> rows(ListAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AttributeInfoBean row = (AttributeInfoBean) adapter.getItem(i);
            // Each row becomes "name value", e.g. "com.bar: 35％".
            rows.add(row.attributeName + " " + row.attributeValue);
        }
        return rows;
    }
}
