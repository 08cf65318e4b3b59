/*
 * Checks that tapping a cell in the CPU tab's grid opens CpuFreqHistroyActivity for that core,
 * naming it in the CPUNAME extra. The page must then list that core's time_in_state residency as
 * frequency, time and share.
 */
package com.xiaomi.systemdoctor.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CpuFreqHistroyActivityTest {

    @Test
    public void tappedCellShowsThatCpusResidency() throws Exception {
        CpuMonitorFragmentTest.layOutCpus("0-3", 1800000, 1200000, 800000, 2457600);
        // cpu0 gets a different table, so a page that read the wrong core would show 300 MHz at
        // 100%.
        Screens.write(CpuMonitorFragmentTest.CPU + "cpu0/cpufreq/stats/time_in_state", "300000 5000\n");
        // The garbled line must be skipped. The rest sum to 1000 + 3000 + 6000 = 10000 units, and
        // since 1000 shows as 10 s each unit is 10 ms, giving shares of 10, 30 and 60%.
        Screens.write(CpuMonitorFragmentTest.CPU + "cpu2/cpufreq/stats/time_in_state",
                "300000 1000\n1200000 3000\ngarbled\n2457600 6000\n");
        MainActivity activity = Screens.start();
        Screens.open(activity, R.string.tab_cpu, CpuMonitorFragment.class);

        GridView grid = activity.findViewById(R.id.gv_cpu_group);
        // Passes the real view of cell 2 along with its position.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CpuFreqHistroyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("cpu2", intent.getStringExtra("CPUNAME"));

        CpuFreqHistroyActivity history = Robolectric.buildActivity(CpuFreqHistroyActivity.class, intent).setup().get();
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        // Frequencies are read in kHz: 300000 → 300 MHz, 1200000 → 1.2 GHz, 2457600 → 2.46 GHz.
        assertEquals(Arrays.asList("300 MHz: 10 s  10%", "1.2 GHz: 30 s  30%", "2.46 GHz: 60 s  60%"),
                CpuMonitorFragmentTest.rows(list.getAdapter()));
    }
}
