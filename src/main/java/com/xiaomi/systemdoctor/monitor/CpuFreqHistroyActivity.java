/*
 * Shows how long one CPU spent at each clock frequency. onCreate takes the CPU name from the
 * intent and derives that CPU's time_in_state path from cpu0's. It then puts the rows built by
 * readTimeInState into an AttributeInfoAdapter in a plain ListView. The file is read on the main
 * thread during creation.
 */
package com.xiaomi.systemdoctor.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.general.AttributeInfoAdapter;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.CpuRateBean;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Frequency residency of one CPU (extra "CPUNAME", e.g. "cpu3") from its cpufreq
 * stats/time_in_state: one row per frequency with the time spent there and its share.
 */
public class CpuFreqHistroyActivity extends Activity {
    public static final String EXTRA_CPU_NAME = "CPUNAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cpuName = getIntent().getStringExtra(EXTRA_CPU_NAME);
        // The title is the raw CPU name from the extra.
        setTitle(cpuName);
        ListView listView = new ListView(this);
        AttributeInfoAdapter adapter = new AttributeInfoAdapter(this, R.layout.item_cpu_list);
        listView.setAdapter(adapter);
        setContentView(listView);
        // The fragment keeps cpu0's path; every CPU has the same file under its own directory.
        adapter.updateData(readTimeInState(CpuMonitorFragment.CPU0_TIME_IN_STATE.replace("cpu0", cpuName)));
    }

    /**
     * Each line of time_in_state is "freq_kHz time" with the time in 10 ms units. Lines that do not
     * parse are skipped; a missing file gives no rows.
     */
    static ArrayList<AttributeInfoBean> readTimeInState(String path) {
        // Parallel lists: index i of freqs and times come from the same line. total sums every
        // time that parsed.
        ArrayList<Integer> freqs = new ArrayList<>();
        ArrayList<Long> times = new ArrayList<>();
        long total = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting on runs of whitespace after trimming accepts tabs or several spaces.
                // Blank lines give one part and are skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length != 2) {
                    continue;
                }
                // A two-field line where either field is not a number is dropped before anything
                // is added, so the lists and the total stay in step.
                try {
                    int freq = Integer.parseInt(parts[0]);
                    long time = Long.parseLong(parts[1]);
                    freqs.add(freq);
                    times.add(time);
                    total += time;
                } catch (NumberFormatException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Up to two decimals, with trailing zeros dropped.
        DecimalFormat df = new DecimalFormat("#.##");
        ArrayList<AttributeInfoBean> rows = new ArrayList<>();
        for (int i = 0; i < freqs.size(); i++) {
            CpuRateBean rateBean = new CpuRateBean();
            rateBean.formatFreq(freqs.get(i));
            AttributeInfoBean infoBean = new AttributeInfoBean();
            infoBean.attributeName = rateBean.rate + ":";
            // Times are in 10 ms units, so dividing by 100 gives seconds. The share is that time
            // over the sum of all parsed lines: a time of 4500 out of a total of 18000 shows "45 s
            // 25%". A zero total shows 0% instead of dividing.
            infoBean.attributeValue = df.format(times.get(i) / 100.0) + " s  "
                    + df.format(total == 0 ? 0 : times.get(i) * 100.0 / total) + "%";
            rows.add(infoBean);
        }
        return rows;
    }
}
