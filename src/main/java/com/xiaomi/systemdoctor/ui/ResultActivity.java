/*
 * Shows the figures behind one power-diagnosis entry. onCreate reads the name and reason extras,
 * then a worker thread runs getData and posts its rows back to the UI thread. A null result shows
 * the no-stats hint instead of the list. getData chooses the figures by reason, reading
 * BatteryStatsProxy after a fresh load, or the battery history for batteryjump. Shares come from
 * formatRatio, and timer rows from timerRow measured against screen-off time.
 */
package com.xiaomi.systemdoctor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.DiagnosisAttributeInfoAdapter;
import com.xiaomi.systemdoctor.battery.BatteryHistoryLoadManager;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.HistoryData;
import com.xiaomi.systemdoctor.bean.base.AppStatusRecord;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorUtil;
import com.xiaomi.systemdoctor.bean.kernel.BatteryStatsProxy;
import com.xiaomi.systemdoctor.util.PkgInfoHelper;
import com.xiaomi.systemdoctor.widget.ScrollHeightConflictListView;

import java.util.ArrayList;

/**
 * Detail page of one power-diagnosis row, opened with the extras "name" (the row label, or the app
 * name for app rows) and "reason" (cpu, kernel wakeup, kernel wakelock, brightness, signal,
 * batteryjump, partial wakelock). It lists that item's figures from the device's battery stats, or
 * the level drops of the battery history for batteryjump. Times are in ms like the diagnosis rows.
 */
public class ResultActivity extends Activity {
    /**
     * A drop of more than this many level points between consecutive delta records counts as a
     * jump.
     */
    private static final int BATTERY_JUMP_LEVEL = 3;
    /**
     * Number of phone signal strength bins read for the signal reason, indexes 0 to 5.
     */
    private static final int SIGNAL_BINS = 6;

    private ListView mListView;
    private TextView mTvHint;
    private DiagnosisAttributeInfoAdapter mAdapter;
    private String mName;
    private String mReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list);
        mName = getIntent().getStringExtra("name");
        mReason = getIntent().getStringExtra("reason");
        setTitle(mName);
        mListView = (ListView) findViewById(R.id.lv_list);
        mTvHint = (TextView) findViewById(R.id.tv_friendly_hint);
        // Hidden until getData reports that there are no battery stats.
        mTvHint.setVisibility(View.GONE);
        mAdapter = new DiagnosisAttributeInfoAdapter(this);
        mListView.setAdapter(mAdapter);
        // The stats and the history are read off the main thread, as on the diagnosis screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AttributeInfoBean> rows = getData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rows == null) {
                            mTvHint.setText(R.string.battery_info_null);
                            mTvHint.setVisibility(View.VISIBLE);
                            return;
                        }
                        mAdapter.updateData(rows);
                        // Sets the list height from its rows, so it must come after updateData to
                        // measure the new rows.
                        ScrollHeightConflictListView.setListViewHeightBasedOnChildren(mListView);
                    }
                });
            }
        }, "ResultActivity").start();
    }

    /**
     * Null when the device has no battery stats. The first row is the item's heading.
     */
    private ArrayList<AttributeInfoBean> getData() {
        ArrayList<AttributeInfoBean> rows = new ArrayList<>();
        AttributeInfoBean heading = AttributeInfoBean.createInfoBean("", "", getResources().getColor(R.color.main_green));
        heading.attributeTitle = mName + " (" + mReason + ")";
        rows.add(heading);
        if ("batteryjump".equals(mReason)) {
            // Starting at 0 means the first delta record can never count as a jump. After that,
            // each delta record is compared with the previous one: 80 then 75 is a drop of 5, more
            // than 3, and adds a row, while 80 then 77 does not. Non-delta records are skipped and
            // do not reset the previous level.
            int levelTemp = 0;
            for (HistoryData record : BatteryHistoryLoadManager.getInstance().getHistoryList(this)) {
                if (record.isDeltaData()) {
                    if (levelTemp - record.batteryLevel > BATTERY_JUMP_LEVEL) {
                        rows.add(AttributeInfoBean.createInfoBean("battery level:", levelTemp + " -> " + record.batteryLevel
                                + " at " + SystemDoctorUtil.formatDuration(record.time)));
                    }
                    levelTemp = record.batteryLevel;
                }
            }
            return rows;
        }
        BatteryStatsProxy stats = BatteryStatsProxy.getInstance(this);
        // Forces a new stats object, so this page never reuses one stored in the process by an
        // earlier screen. batteryjump returns above, so it never shows the hint.
        if (stats.getBatteryStatsInstance() == null) {
            return null;
        }
        // The proxy takes microseconds. The three totals below are divided to ms to match the ms
        // timer rows.
        long rawRealTime = SystemClock.elapsedRealtime() * 1000;
        long realtime = stats.computeBatteryRealtime(rawRealTime, 0) / 1000;
        long screenOn = stats.getScreenOnTime(rawRealTime, 0) / 1000;
        long screenOff = stats.getScreenOffTime(rawRealTime, 0) / 1000;
        if ("cpu".equals(mReason) || "partial wakelock".equals(mReason)) {
            for (AppStatusRecord app : stats.getAppStatusRecord(this, 0, 0, 0)) {
                // Apps are matched by display name, so every uid whose package maps to this name
                // adds its own uid row and figures.
                if (!mName.equals(PkgInfoHelper.getAppName(this, app.getName()))) {
                    continue;
                }
                rows.add(AttributeInfoBean.createInfoBean("uid:", String.valueOf(app.getUid())));
                if ("cpu".equals(mReason)) {
                    // Background CPU is total CPU less foreground activity time, both in ms, shown
                    // as a share of battery realtime.
                    long bgCpu = app.getCpuTime() - app.getForeground();
                    rows.add(AttributeInfoBean.createInfoBean("Total CPU:", SystemDoctorUtil.formatDuration(app.getCpuTime())));
                    rows.add(AttributeInfoBean.createInfoBean("Foreground:", SystemDoctorUtil.formatDuration(app.getForeground())));
                    rows.add(AttributeInfoBean.createInfoBean("Total BgCPU:", SystemDoctorUtil.formatDuration(bgCpu)
                            + " (" + formatRatio(bgCpu, realtime) + " of on battery)"));
                } else {
                    // Fetched and sorted once per matching app. Rows follow sortTimerEntry's order
                    // and keep only this app's uid.
                    ArrayList<SystemDoctorUtil.TimerEntry> wakelocks = stats.getWakelockStats1(this, 0, 0, 0);
                    SystemDoctorUtil.sortTimerEntry(wakelocks);
                    for (SystemDoctorUtil.TimerEntry wakelock : wakelocks) {
                        if (wakelock.mUid == app.getUid()) {
                            rows.add(timerRow("Wake lock " + wakelock.mName + ":", wakelock, screenOff));
                        }
                    }
                }
            }
        } else if ("kernel wakelock".equals(mReason) || "kernel wakeup".equals(mReason)) {
            ArrayList<SystemDoctorUtil.TimerEntry> timers = "kernel wakelock".equals(mReason)
                    ? stats.getKernelWakelockStats1(this, 0, true) : stats.getKernelWakeups(this, 0, true);
            for (SystemDoctorUtil.TimerEntry timer : timers) {
                // Every timer whose name equals the page name adds rows. The per-hour figure below
                // is count × 3 600 000 / screen-off ms in long arithmetic: 12 wakeups over 7 200
                // 000 ms gives 6. It shows "--" when the screen was never off.
                if (mName.equals(timer.mName)) {
                    rows.add(timerRow("Total:", timer, screenOff));
                    // Per hour of screen-off time, the rate the diagnosis judges wakeups by.
                    rows.add(AttributeInfoBean.createInfoBean("Per hour screen off:", screenOff > 0
                            ? String.valueOf(timer.mCount * 3600L * 1000 / screenOff) : "--"));
                }
            }
        } else if ("brightness".equals(mReason)) {
            // One row per label in the brightness array. The label index is the bin passed to the
            // stats, and each time is shown as a share of screen-on time.
            String[] bins = getResources().getStringArray(R.array.screen_brightness);
            for (int i = 0; i < bins.length; i++) {
                long time = stats.getScreenBrightnessTime(i, rawRealTime, 0) / 1000;
                rows.add(AttributeInfoBean.createInfoBean(bins[i], SystemDoctorUtil.formatDuration(time)
                        + " (" + formatRatio(time, screenOn) + " of screen on)"));
            }
        } else if ("signal".equals(mReason)) {
            for (int i = 0; i < SIGNAL_BINS; i++) {
                long time = stats.getPhoneSignalStrengthTime(i, rawRealTime, 0) / 1000;
                rows.add(AttributeInfoBean.createInfoBean("signal level " + i + ":", SystemDoctorUtil.formatDuration(time)
                        + " (" + formatRatio(time, realtime) + " of on battery)"));
            }
            // Scanning time is shown alone, with no share.
            rows.add(AttributeInfoBean.createInfoBean("signal scanning:", SystemDoctorUtil.formatDuration(
                    stats.getPhoneSignalScanningTime(rawRealTime, 0) / 1000)));
        }
        return rows;
    }

    private AttributeInfoBean timerRow(String label, SystemDoctorUtil.TimerEntry timer, long screenOff) {
        // Duration and count of the timer, with its time as a share of screen-off ms.
        return AttributeInfoBean.createInfoBean(label, SystemDoctorUtil.formatDuration(timer.mTime) + "(" + timer.mCount + " times), "
                + formatRatio(timer.mTime, screenOff) + " of screen off");
    }

    private String formatRatio(long num, long den) {
        // Float division, so 1500 of 6000 gives "25.00%". A zero denominator shows "--%" instead
        // of dividing.
        return den == 0 ? "--%" : String.format("%.2f%%", ((float) num) / ((float) den) * 100);
    }
}
