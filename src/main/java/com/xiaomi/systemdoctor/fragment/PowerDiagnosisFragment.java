/*
 * Builds a power-use diagnosis for the device, shows it as a list with a one-line hint, and at set
 * times writes the result to a cache file and asks for a bug report. onResume posts refresh
 * message 1 to the background handler. doInBackground runs getData, which clears and refills
 * mResultStats and fridentlyHint from battery statistics, battery history and app records, then
 * hands a copy of the list to the UI handler. doInMainThread passes that copy to fillUI and shows
 * or hides the hint view. The click listener reads a row's name, and the name of the row below it,
 * to choose which detail screen to open. Three preference keys remember when the last upload ran.
 */
package com.xiaomi.systemdoctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.android.system.Device;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.DiagnosisAttributeInfoAdapter;
import com.xiaomi.systemdoctor.analysis.MiStatsWrapper;
import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.battery.BatteryHistoryLoadManager;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.HistoryData;
import com.xiaomi.systemdoctor.bean.base.AppAbnormalRecord;
import com.xiaomi.systemdoctor.bean.base.AppStatusRecord;
import com.xiaomi.systemdoctor.bean.base.BugreportUtils;
import com.xiaomi.systemdoctor.bean.base.GlobalFeatureConfigureHelper;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorManager;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorUtil;
import com.xiaomi.systemdoctor.bean.kernel.BatteryStatsProxy;
import com.xiaomi.systemdoctor.ui.ResultActivity;
import com.xiaomi.systemdoctor.util.PkgInfoHelper;
import com.xiaomi.systemdoctor.util.PreferenceUtils;
import com.xiaomi.systemdoctor.util.RootShell;
import com.xiaomi.systemdoctor.util.SystemPropertiesReflect;
import com.xiaomi.systemdoctor.widget.ScrollHeightConflictListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/*
 * handle power diagnosis
 */
public class PowerDiagnosisFragment extends BaseFragment {

    private static final String TAG = PowerDiagnosisFragment.class.getSimpleName();
    /**
     * Private cache directory under the app's data folder; the draft folder below it holds the
     * result file and the copied test file.
     */
    private static final String ROOT_PATH = "/data/data/com.xiaomi.systemdoctor/cache";
    private static final String DRAFT_BOX_PATH = ROOT_PATH + File.separator + "draft";
    /**
     * Result file rewritten on each upload; it holds either the hint alone or the whole row list.
     */
    private static final String POWER_DIAGNOSE_RESTUL = DRAFT_BOX_PATH + "/power_diagnose_result.log";
    private static final String DRAFT_OUT_PATH = "/sdcard/outbox";
    private static final String POWER_CUSTOMER_RESTUL = DRAFT_BOX_PATH + "/autotestfile";
    /**
     * Source file that is copied to POWER_CUSTOMER_RESTUL before each upload on the stats path, if
     * it exists.
     */
    private static final String PHONE_POWER_CUSTOMER_RESTUL = "sdcard/autotestfile";
    /**
     * One hour in milliseconds, the least gap between uploads. It is measured on wall-clock time
     * when stats are missing and on battery realtime otherwise.
     */
    private static final long UPLOAD_INTERNAT_TIME = 3600000;
    /**
     * A fall of more than this many percent between two consecutive history records is reported as
     * a jump, so 80 to 76 counts and 80 to 77 does not.
     */
    private static final int BATTERY_JUMP_LEVEL = 3;
    /**
     * Number of screen brightness bins read from the stats; the screen_brightness string array
     * labels them by index.
     */
    private static final int BRIGHTNESS_NUM = 5;
    /**
     * Cloud control states set by isCloudControlOpen; only DISABLE_STATE makes it return false.
     */
    private static final int DISABLE_STATE = 0;
    private static final int NORMAL_STATE = 1;
    private static final int ENHANCE_STATE = 2;
    private static final int ULTIMATE_STATE = 3;
    private static final int ULTIMATE_EXTRA_STATE = 4;
    /**
     * Cap on how many sorted kernel wakelock and kernel wakeup entries are examined, whether or
     * not they end up shown.
     */
    private static final int TOP = 10;

    /**
     * Taken once in onCreate and used by the background refresh for resources, preferences and
     * broadcasts.
     */
    private Context mContext;
    private ListView mListView;
    private DiagnosisAttributeInfoAdapter mAdapter;
    /**
     * Rows rebuilt by getData on the background thread; the UI only ever receives copies.
     */
    private ArrayList<AttributeInfoBean> mResultStats;
    private TextView mTvFridentlyHint;
    /**
     * Set by getData on the background thread and read by doInMainThread; null hides the hint
     * view.
     */
    private String fridentlyHint;
    /**
     * Passed to each bug report request; nothing in this class sets it to anything but false.
     */
    private boolean createJira = false;
    /**
     * Battery history from the latest refresh, scanned for level jumps.
     */
    private ArrayList<HistoryData> mHistoryItemList;

    /**
     * Preference keys for the last upload. The stats start clock time and battery realtime serve
     * the path that has stats; wall-clock time serves the path that has none.
     */
    private String battery_start_clock_time_key = "battery_start_clock_time";
    private String battery_which_real_time_key = "battery_which_real_time";
    private String time_current_time_key = "time_current_time";
    /**
     * Last state computed by isCloudControlOpen; being a field, it keeps its value between calls.
     */
    private int mConfigureState = DISABLE_STATE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // The row list must exist before any refresh runs, and initData creates it together with
        // the draft folders.
        initData();
    }

    /**
     * Base factory for every list row; the two shorter overloads fix the colour and fill the
     * unused fields with empty strings.
     */
    private AttributeInfoBean createInfoBean(String title, String name, String value, int color) {
        AttributeInfoBean attr = new AttributeInfoBean();
        attr.attributeTitle = title;
        attr.attributeName = name;
        attr.attributeValue = value;
        attr.textColor = color;
        return attr;
    }

    /**
     * Name and value row in black with an empty title.
     */
    private AttributeInfoBean createInfoBean(String name, String value) {
        return createInfoBean("", name, value, getResources().getColor(R.color.main_black));
    }

    /**
     * Section title row in green with an empty name and value, so it matches none of the name
     * prefixes the click listener tests.
     */
    private AttributeInfoBean createInfoBean(String title) {
        return createInfoBean(title, "", "", getResources().getColor(R.color.main_green));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queues a fresh diagnosis and replaces any request still pending.
        requestData(true);
        // Page timing starts here and ends in onPause.
        MiStatsWrapper.recordPageStart(getContext(), "diagnostic_power");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBackgroundHandler != null) {
            // Drops a refresh that has not started yet; a refresh already running still finishes
            // and posts its result.
            mBackgroundHandler.removeMessages(1);
        }
        MiStatsWrapper.recordPageEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs setenforce 1 through the root shell helper each time the fragment is destroyed;
        // that command sets SELinux to enforcing mode.
        RootShell.getInstance().run("setenforce 1");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root view does not take layout params from the
        // container.
        View view = inflater.inflate(R.layout.fragment_list, null);
        mListView = (ListView) view.findViewById(R.id.lv_list);
        mTvFridentlyHint = (TextView) view.findViewById(R.id.tv_friendly_hint);
        mAdapter = new DiagnosisAttributeInfoAdapter(mContext);
        mListView.setAdapter(mAdapter);
        // The detail screen depends on a row's name prefix and on the name of the row below it,
        // because getData adds each app's name row directly before its Wake lock or Total BgCPU
        // row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // open the detailed information activity for the clicked item
                String name = mAdapter.getItem(position).attributeName;
                // Wakelock pairs are checked first: a Wake lock row, or the app row just above
                // one. The position check keeps getItem(position+1) inside the list when the last
                // row is clicked.
                if (!name.startsWith("Wake lock") && !(position < mAdapter.getCount()-1 &&
                        mAdapter.getItem(position+1).attributeName.startsWith("Wake lock"))){
                    // Background CPU pairs work the same way. Clicking Total BgCPU sends the app
                    // name from the row above, so both rows of a pair open the same detail.
                    if (name.startsWith("Total BgCPU") || (position < mAdapter.getCount()-1 &&
                            mAdapter.getItem(position+1).attributeName.startsWith("Total BgCPU"))){
                        bundle = new Bundle();
                        if (name.startsWith("Total BgCPU")) {
                            bundle.putString("name", mAdapter.getItem(position - 1).attributeName);
                        } else {
                            bundle.putString("name", name);
                        }
                        bundle.putString("reason", "cpu");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else if (name.startsWith("Wakeup reason")) {
                        bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("reason", "kernel wakeup");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else if (name.startsWith("Kernel Wake")) {
                        bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("reason", "kernel wakelock");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else if (name.startsWith("brightness")) {
                        bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("reason", "brightness");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else if (name.startsWith("signal")) {
                        bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("reason", "signal");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    } else if (name.startsWith("battery level")) {
                        bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("reason", "batteryjump");
                        Intent intent = new Intent(mContext, ResultActivity.class);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                } else {
                    // For a Wake lock row the name comes from position-1, the app row that getData
                    // always adds just before it.
                    bundle = new Bundle();
                    if (name.startsWith("Wake lock")){
                        bundle.putString("name", mAdapter.getItem(position - 1).attributeName);
                    } else {
                        bundle.putString("name", name);
                    }
                    bundle.putString("reason", "partial wakelock");
                    Intent intent = new Intent(mContext, ResultActivity.class);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });
        return view;
    }

    /**
     * An empty list leaves the adapter unchanged. After a successful getData the list always holds
     * at least the three header rows.
     */
    private void fillUI(ArrayList<AttributeInfoBean> resultStats){
        if (!resultStats.isEmpty()) {
            mAdapter.updateData(resultStats);
            // The list height is recomputed from its rows after each update, so a change in the
            // row count is reflected.
            ScrollHeightConflictListView.setListViewHeightBasedOnChildren(mListView);
        }
    }

    @Override
    public void doInBackground(final Message msg) {
        super.doInBackground(msg);
        switch (msg.what) {
            // Message 1 is the refresh request that requestData posts.
            case 1:
                try {
                    getData();
                    // The UI thread gets a copy, as the next refresh rebuilds mResultStats here.
                    mUiHandler.obtainMessage(1, new ArrayList<>(mResultStats)).sendToTarget();
                } catch (Exception e) {
                    // Any failure in getData, runtime exceptions included, is only logged. No UI
                    // message is sent, so the screen keeps the previous list and hint.
                    Log.d(TAG, "PowerDiagnosisFragment doInBackground failed");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void doInMainThread(final Message msg) {
        super.doInMainThread(msg);
        switch (msg.what) {
            case 1:
                // The object is the copy made in doInBackground, so the adapter never shares the
                // list that getData keeps rebuilding.
                fillUI((ArrayList<AttributeInfoBean>) msg.obj);
                // The hint was set on the background thread before the message was posted; null
                // hides the view.
                if (fridentlyHint != null) {
                    mTvFridentlyHint.setText(fridentlyHint);
                    mTvFridentlyHint.setVisibility(View.VISIBLE);
                } else {
                    mTvFridentlyHint.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    private void getData() throws Exception {
        // The list and the hint are rebuilt from empty on every refresh. The list's first three
        // rows are always the device header: a title, the model and the version.
        mResultStats.clear();
        fridentlyHint = null;
        BatteryStatsProxy mStats = BatteryStatsProxy.getInstance(mContext);
        String strMobileInfo = getApplication().getResources().getString(R.string.mobile_info);
        String strMobileName = getApplication().getResources().getString(R.string.mobile_model_info);
        String strMobileVersion = getApplication().getResources().getString(R.string.mobile_version_info);

        mResultStats.add(createInfoBean(strMobileInfo));
        mResultStats.add(createInfoBean(strMobileName, Device.getInstance(mContext).getDeviceModel()));
        mResultStats.add(createInfoBean(strMobileVersion, Device.getDeviceVersion()));

        // These locals are shared by every check below. flag becomes true whenever a finding row
        // or the cloud control hint is added, and it decides the final hint.
        long whichRealtime;
        boolean flag = false;
        int mStatsType = 0;
        // Elapsed realtime in microseconds, the scale passed to every proxy time query; mStatsType
        // 0 goes with it to each query.
        long RawRealTime = SystemClock.elapsedRealtime() * 1000;
        // Sent on every refresh, before the stats are checked.
        mContext.sendBroadcast(new Intent("action.mi.autotest.TEST_CUSTOMER_POWER"));
        // A null BatteryStats instance takes the short path: only the hint is set, no rows follow
        // the header, and the hint may be uploaded.
        if(mStats.getBatteryStatsInstance() == null){
            fridentlyHint = mContext.getResources().getString(R.string.battery_info_null);
            long currentTime = System.currentTimeMillis();
            long lastCurrentTime = PreferenceUtils.getLongValue(mContext, time_current_time_key, 0);
            Log.e(TAG,"wflog systemdoctor infor null catch and upload debug true");
            // Uploads here are limited by wall-clock time. With a stored time of 1,000,000 ms, a
            // current time of 4,700,000 passes (3,700,000 > 3,600,000) and 4,500,000 does not. A
            // stored 0 lets the first run through.
            if (currentTime - lastCurrentTime > UPLOAD_INTERNAT_TIME) {
                if (fridentlyHint != null && fridentlyHint.length() > 0) {
                    File resultFile = new File(POWER_DIAGNOSE_RESTUL);
                    PrintWriter pw = null;
                    try {
                        if (!resultFile.exists()) {
                            resultFile.createNewFile();
                        }
                        // Opening a FileOutputStream truncates the file, so after this write it
                        // holds the hint alone.
                        pw = new PrintWriter(new FileOutputStream(resultFile));
                        pw.println(fridentlyHint);
                    } catch (IOException e) {
                        Log.e(TAG, "info null createResultFile no check error");
                    } finally {
                        if (pw != null) {
                            pw.close();
                        }
                    }
                } else {
                    PrintWriter pw = null;
                    if (mResultStats.size() > 2) {
                        File resultFile = new File(POWER_DIAGNOSE_RESTUL);
                        try {
                            if (!resultFile.exists()) {
                                resultFile.createNewFile();
                            }
                            pw = new PrintWriter(new FileOutputStream(resultFile));
                            // A title row is written as its title alone; any other row is written
                            // as "name | value".
                            for(AttributeInfoBean stat : mResultStats){
                                if ((stat.attributeTitle != null) && (stat.attributeTitle != "") && (stat.attributeTitle.length() > 0)){
                                    pw.println(stat.attributeTitle);
                                }
                                if (((stat.attributeName != null) && (stat.attributeName != "") && (stat.attributeName.length() > 0))||
                                        ((stat.attributeValue != null) && (stat.attributeValue != "") && (stat.attributeValue.length() > 0))){
                                    pw.println(stat.attributeName + " | " + stat.attributeValue);
                                }
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "info null createResultFile error");
                        } finally {
                            if (pw != null) {
                                pw.close();
                            }
                        }
                    }
                }
                Log.e(TAG,"wflog systemdoctor info null start catchBugReport...");
                // The stored time is updated only after the bug report call returns, so a refresh
                // that throws before that point leaves the next refresh free to retry.
                BugreportUtils.catchBugReport(mContext, SystemDoctorManager.SYSTEM_DOCTOR_CBU_TYPE, SystemDoctorManager.SYSTEM_DOCTOR_CBU_FLAG, createJira);
                PreferenceUtils.setLongValue(mContext, time_current_time_key, currentTime);
            }
        } else {
            String strAppAbPower = mContext.getResources().getString(R.string.app_abnormal_power_use);
            String strAppBgcpu = mContext.getResources().getString(R.string.app_abnormal_power_bgcpu);
            String strAppBgcpuHigh = mContext.getResources().getString(R.string.app_abnormal_bgcpu_high);
            String strAppWakelock = mContext.getResources().getString(R.string.app_abnormal_power_wakelock);
            String strAppWakelockLong = mContext.getResources().getString(R.string.app_abnormal_wakelock_long);
            String strAppWakeup = mContext.getResources().getString(R.string.app_abnormal_power_wakeup);
            String strAppWakeupMuch = mContext.getResources().getString(R.string.app_abnormal_wakeup_much);
            String strAppMradio = mContext.getResources().getString(R.string.app_abnormal_power_mradio);
            String strAppMradioLong = mContext.getResources().getString(R.string.app_abnormal_mradio_long);
            String strAppGps = mContext.getResources().getString(R.string.app_abnormal_power_gps);
            String strAppGpsLong = mContext.getResources().getString(R.string.app_abnormal_gps_long);
            String strSystemWakelock = mContext.getResources().getString(R.string.system_kernel_wakelock_result);
            String strSystemWakeup = mContext.getResources().getString(R.string.system_kernel_wakeup_result);
            // Labels for the brightness bins, indexed like mBrightningTime; the array needs at
            // least BRIGHTNESS_NUM entries.
            String[] screen_brightness = getApplication().getResources().getStringArray(R.array.screen_brightness);

            // Battery realtime for the current stats period, divided by 1000 like the screen-on
            // and screen-off times below; the per-hour formulas treat these results as
            // milliseconds.
            whichRealtime = mStats.computeBatteryRealtime(RawRealTime, mStatsType);
            whichRealtime = whichRealtime / 1000;
            long screenoontime = mStats.getScreenOnTime(RawRealTime, mStatsType) / 1000;
            long screenofftime = mStats.getScreenOffTime(RawRealTime, mStatsType) / 1000;
            // The start clock time identifies the stats period and is compared with the stored one
            // to decide uploads.
            long start_clock_time = mStats.getStartClockTime();
            Log.d(TAG," wflog startClockTime = " + start_clock_time);
            // Discharge amounts in percent since the last charge, split by screen state.
            int screenonlevel = mStats.getDischargeAmountScreenOnSinceCharge();
            int screenofflevel = mStats.getDischargeAmountScreenOffSinceCharge();
            // +1 avoids division by zero
            double screenonlevel_per_hour = (double) (screenonlevel * 1000 * 3600) / (screenoontime + 1);
            double screenofflevel_per_hour = (double) (screenofflevel * 1000 * 3600) / (screenofftime + 1);
            // Example: 10% drained over 7,200,000 ms of screen-on time gives 10 * 3,600,000 /
            // 7,200,001, shown as 5.00 (Discharged: 10%). String.format uses the default locale,
            // so the decimal separator may be a comma.
            String strscreenonlevel_per_hour = String.format("%.2f", screenonlevel_per_hour) + " (Discharged: " + screenonlevel + "%)";
            String strscreenofflevel_per_hour = String.format("%.2f", screenofflevel_per_hour) + " (Discharged: " + screenofflevel + "%)";
            Log.d(TAG, " wflog whichRealtime = " + whichRealtime + ", screenOnTime = " + screenoontime + ", screenOffTime = " + screenofftime
                    + ", screenOnDischargedStr = " + strscreenonlevel_per_hour + strscreenofflevel_per_hour);
            // Use outside the allowed battery-time window only sets the time-out hint and skips
            // every check.
            if (whichRealtime >= SystemDoctorManager.PHONE_USED_SHORTEST_TIME && whichRealtime <= SystemDoctorManager.PHONE_USED_LONGEST_TIME) {
                // Detail checks run unless both per-hour rates are below their limits and
                // screen-on time is above the minimum; that good case only sets the good hint.
                if (!(screenonlevel_per_hour < SystemDoctorManager.POWER_ON_TOOK_OVER && screenofflevel_per_hour < SystemDoctorManager.POWER_OFF_TOOK_OVER
                              && (screenoontime > SystemDoctorManager.PHONE_SCREENON_SHORTEST_TIME || screenoontime > SystemDoctorManager.PHONE_SCREENON_SHORTEST_TIME))) {

                    boolean brightning_high = false;
                    boolean signal_poor = false;
                    long brightning_time = 0;
                    long signal_time = 0;
                    long[] mBrightningTime = new long[BRIGHTNESS_NUM];

                    // Each bin's time is collected. At i == 2 the first three bins have been
                    // summed, and their share of screen-on time is compared with the
                    // low-brightness ratio; a share at or below the ratio marks brightness as
                    // high. Example: 1,800,000 ms in those bins out of 7,200,000 ms on gives 25.
                    for (int i = 0; i < BRIGHTNESS_NUM ; i++) {
                        long mTempBrightningTime = mStats.getScreenBrightnessTime(i, RawRealTime, mStatsType) / 1000;
                        Log.d(TAG, " wflog screenBrightnessTime = " + mTempBrightningTime);
                        brightning_time += mTempBrightningTime;
                        if (i == 2) {
                            double temp = (double) brightning_time / screenoontime * 100;
                            if (temp > SystemDoctorManager.SYSTEM_LOW_BRIGHTNESS_RATIO) {
                                brightning_high = false;
                            } else {
                                brightning_high = true;
                            }
                        }
                        mBrightningTime[i] = mTempBrightningTime;
                    }
                    // Bins with zero time are left out; each row shows the time and its share of
                    // screen-on time.
                    if (brightning_high) {
                        flag = true;
                        mResultStats.add(createInfoBean(getApplication().getResources().getString(R.string.brightness_hight_result)));
                        for (int i = 0; i < BRIGHTNESS_NUM; i++) {
                            long time_temp = mBrightningTime[i];
                            if (time_temp != 0) {
                                mResultStats.add(createInfoBean(screen_brightness[i], SystemDoctorUtil.formatDuration(time_temp) + " (" + formatRatio(time_temp, screenoontime) + ")"));
                            }
                        }
                    }

                    int signal_size;
                    String[] STRENGTH_NAMES = null;
                    // A system property read through SystemPropertiesReflect chooses between five
                    // labelled signal bins and six; any value but 1 gives six.
                    if (SystemPropertiesReflect.getInt("ro.miui.notch", 0) == 1) {
                        signal_size = 5;
                    } else {
                        signal_size = 6;
                    }
                    Log.d(TAG, " wflog signal_size = " + signal_size);
                    if (signal_size == 5) {
                        STRENGTH_NAMES = new String[]{
                                "very poor(less -128dBm): ",
                                "poor(-128dBm to -118dBm): ",
                                "moderate(-118dBm to -108dBm): ",
                                "good(-108dBm to -98dBm): ",
                                "great(over -98dBm): "
                        };
                    } else if (signal_size == 6) {
                        STRENGTH_NAMES = new String[]{
                                "none: ",
                                "poor: ",
                                "moderate: ",
                                "good: ",
                                "great: ",
                                "excellent: "
                        };
                    } else {
                        Log.e(TAG, " wflog signal_size error signal_size = " + signal_size);
                    }

                    // The label count and the bin count match in both cases, so min keeps the loop
                    // and the label lookup within range.
                    int mobilesize = Math.min(signal_size, STRENGTH_NAMES.length);
                    long[] SignalTime = new long[mobilesize];
                    for (int i = 0; i < mobilesize; i++) {
                        long time_temp;
                        time_temp = mStats.getPhoneSignalStrengthTime(i, RawRealTime, mStatsType) / 1000;
                        Log.d(TAG, " wflog sigalTime = " + time_temp + ", i = " + i);
                        // Bin 0 is left out of the sum, so at i == 2 the sum covers bins 1 and 2
                        // only. Their share of battery realtime above the signal ratio marks the
                        // signal as poor; for example, 900,000 ms out of 3,600,000 ms gives 25.
                        if (i != 0) {
                            signal_time += time_temp;
                        }
                        if (i == 2) {
                            double temp = (double) signal_time / whichRealtime * 100;
                            if (temp > SystemDoctorManager.SYSTEM_LOW_PHONE_SIGNAL_RATIO) {
                                signal_poor = true;
                            } else {
                                signal_poor = false;
                            }
                        }
                        SignalTime[i] = time_temp;
                    }
                    if (signal_poor) {
                        flag = true;
                        mResultStats.add(createInfoBean(getApplication().getResources().getString(R.string.mobile_signal_poor_result)));
                        for (int i = 0; i < mobilesize; i++) {
                            long time_temp = SignalTime[i];
                            if (time_temp != 0) {
                                mResultStats.add(createInfoBean(STRENGTH_NAMES[i], SystemDoctorUtil.formatDuration(time_temp) + " (" + formatRatio(time_temp, whichRealtime) + ")"));
                            }
                        }
                    }
                    // detect battery level jumps
                    int levelTemp = 0;
                    int tempTimes = 0;
                    // The history list is kept in the field, and only delta records are compared.
                    mHistoryItemList = (ArrayList<HistoryData>) BatteryHistoryLoadManager.getInstance().getHistoryList(mContext);
                    for (HistoryData record : mHistoryItemList) {
                        if (record.isDeltaData()) {
                            int levelNeedTest = record.batteryLevel;
                            Log.d(TAG, "wangfang test batteryLevel = " + levelNeedTest + ", lastLevel = " + levelTemp);
                            // levelTemp starts at 0, so the first delta record can never count as
                            // a jump and only seeds the last level. After that, 80 then 75 is a
                            // drop of 5 and adds a row "80 -> 75"; the section title is added
                            // once, on the first jump.
                            if (levelTemp - levelNeedTest > BATTERY_JUMP_LEVEL) {
                                tempTimes++;
                                flag = true;
                                if (tempTimes == 1) {
                                    mResultStats.add(createInfoBean(getApplication().getResources().getString(R.string.mobile_battery_jump_result)));
                                }
                                mResultStats.add(createInfoBean("battery level:", levelTemp + " -> " + levelNeedTest));
                            }
                            levelTemp = levelNeedTest;
                        }
                    }

                    // Both kernel lists are sorted in place by the utility before the first TOP
                    // entries are examined.
                    ArrayList<SystemDoctorUtil.TimerEntry> listKernelWakelock = mStats.getKernelWakelockStats1(mContext, 0, true);
                    ArrayList<SystemDoctorUtil.TimerEntry> listKernelWakeup = mStats.getKernelWakeups(mContext, 0, true);

                    SystemDoctorUtil.sortTimerEntry(listKernelWakelock);
                    SystemDoctorUtil.sortTimerEntry(listKernelWakeup);
                    int lkw = 0;
                    int lkp = 0;
                    if (listKernelWakelock.size() > 0) {
                        boolean flagInitTitle = false;
                        int lkwSize = listKernelWakelock.size();
                        // lkw counts every entry examined, shown or skipped, so at most TOP
                        // entries are looked at.
                        for (int i = 0; i < lkwSize && lkw < TOP; i++) {
                            lkw += 1;
                            SystemDoctorUtil.TimerEntry kwlTimer = listKernelWakelock.get(i);
                            int mUid = kwlTimer.mUid;
                            String name = kwlTimer.mName;
                            long time = kwlTimer.mTime;
                            int mCount = kwlTimer.mCount;
                            // Three PowerManagerService wakelocks are always skipped. Any other
                            // entry needs positive time and screen-off time, plus either a share
                            // of screen-off time above the ratio or a time above the absolute
                            // limit together with a share above the combined ratio. Shares use
                            // integer division: 1,800,000 ms over 3,600,000 ms gives 50.
                            if ("PowerManagerService.WakeLocks".equals(name)
                                    || "PowerManagerService.Display".equals(name)
                                    || "PowerManagerService.Broadcasts".equals(name)
                                    || !(time > 0
                                        && screenofftime > 0
                                        && ((100 * time / screenofftime > SystemDoctorManager.SYSTEM_KERNEL_WAKELOCK_RATIO)
                                        || time > SystemDoctorManager.SYSTEM_KERNEL_WAKELOCK_TIME && 100 * time / screenofftime > SystemDoctorManager.SYSTEM_TIME_AND_RATIO))) {
                                continue;
                            }
                            flag = true;
                            if (!flagInitTitle) {
                                mResultStats.add(createInfoBean(strSystemWakelock));
                                flagInitTitle = true;
                            }
                            mResultStats.add(createInfoBean(name, SystemDoctorUtil.formatDuration(time)));
                        }
                    }
                    if (listKernelWakeup.size() > 0) {
                        boolean flagInitWakeupTitle = false;
                        int lkpSize = listKernelWakeup.size();
                        // Same TOP cap as the wakelocks; lkp counts the entries examined.
                        for (int i = 0; i < lkpSize && lkp < TOP; i++) {
                            lkp += 1;
                            SystemDoctorUtil.TimerEntry kwpTimer = listKernelWakeup.get(i);
                            int mUid = kwpTimer.mUid;
                            String name = kwpTimer.mName;
                            long time = kwpTimer.mTime;
                            int count = kwpTimer.mCount;
                            // An entry passing any of three tests is shown. The third test is
                            // wakeups per hour of screen-off time: 120 wakeups over 7,200,000 ms
                            // gives 60. The title row is added before the first entry shown.
                            if (time > 0
                                    && screenofftime > 0
                                    && ((100 * time / screenofftime > SystemDoctorManager.SYSTEM_KERNEL_WAKEUP_RATIO)
                                    || time > SystemDoctorManager.SYSTEM_KERNEL_WAKEUP_TIME && 100 * time / screenofftime > SystemDoctorManager.SYSTEM_TIME_AND_RATIO
                                    || count * 3600L * 1000 / screenofftime > SystemDoctorManager.SYSTEM_KERNEL_WAKEUP_COUNTS)) {
                                if (!flagInitWakeupTitle) {
                                    mResultStats.add(createInfoBean(strSystemWakeup));
                                    flagInitWakeupTitle = true;
                                }
                                flag = true;
                                mResultStats.add(createInfoBean(name,
                                        SystemDoctorUtil.formatDuration(time) + "(" + count + "次)"));
                            }
                        }
                    }
                    ArrayList<AppAbnormalRecord> listAbnormalRecord = new ArrayList<>();
                    // Each app record is tested on five measures and can yield up to five abnormal
                    // records.
                    ArrayList<AppStatusRecord> listAppRecord = mStats.getAppStatusRecord(mContext, 0, 0, 0);
                    if (listAppRecord.size() > 0) {
                        int asrSize = listAppRecord.size();
                        for (int i = 0; i < asrSize; i++) {
                            AppStatusRecord appStatusRecord = listAppRecord.get(i);
                            int uid = appStatusRecord.getUid();
                            String name = appStatusRecord.getName();
                            long cpuTime = appStatusRecord.getCpuTime();
                            String wakelockName = appStatusRecord.getWakeName();
                            long wakelockTime = appStatusRecord.getWakelockTime();
                            long foreground = appStatusRecord.getForeground();
                            String wakeupName = appStatusRecord.getWakeupName();
                            int wakeupTime = appStatusRecord.getWakeupTime();
                            long mobile = appStatusRecord.getMobile();
                            long gps = appStatusRecord.getGps();
                            // Background CPU is total CPU time minus foreground time, and only a
                            // positive difference is tested.
                            if (cpuTime - foreground > 0) {
                                long bgCpu = cpuTime - foreground;
                                // System and root uids use SYSTEM_USED_TIME_AND_RATIO in the
                                // combined test instead of APP_USED_TIME_AND_RATIO; the plain
                                // ratio and time limits are the same for both.
                                if (uid != SystemDoctorUtil.AID_SYSTEM && uid != SystemDoctorUtil.AID_ROOT) {
                                    if (whichRealtime > 0
                                            && ((100 * bgCpu / whichRealtime) > SystemDoctorManager.APP_BG_CPU_RATIO
                                            || bgCpu > SystemDoctorManager.APP_BG_CPU_TIME && 100 * bgCpu / whichRealtime > SystemDoctorManager.APP_USED_TIME_AND_RATIO)) {
                                        Log.d(TAG, " wflog listWakelock uid" + i + " = " + uid + ", name = " + name + ", time = "
                                                + bgCpu + ", whichRealtime = " + whichRealtime);
                                        listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_BG_CPU,
                                                "acpua", bgCpu, 0));
                                    }
                                } else {
                                    if (whichRealtime > 0
                                            && ((100 * bgCpu / whichRealtime) > SystemDoctorManager.APP_BG_CPU_RATIO
                                                || bgCpu > SystemDoctorManager.APP_BG_CPU_TIME && 100 * bgCpu / whichRealtime > SystemDoctorManager.SYSTEM_USED_TIME_AND_RATIO)) {
                                        Log.d(TAG, " wflog listWakelock system uid" + i + " = " + uid + ", name = " + name + ", time = "
                                                + bgCpu + ", whichRealtime = " + whichRealtime);
                                        listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_BG_CPU,
                                                "acpua", bgCpu, 0));
                                    }
                                }
                            }
                            // Wakelock time is measured against screen-off time, as the kernel
                            // checks are.
                            if (wakelockTime > 0 && screenofftime > 0 && ((100 * wakelockTime / screenofftime > SystemDoctorManager.APP_WAKELOCK_RATIO) ||
                                    (wakelockTime > SystemDoctorManager.APP_WAKELOCK_TIME && 100 * wakelockTime / screenofftime > SystemDoctorManager.APP_USED_TIME_AND_RATIO))) {
                                listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_WAKELOCK,
                                        wakelockName, wakelockTime, 0));
                            }
                            // Counts alarm wakeups per minute of screen-off time; the 60L keeps
                            // the product in long arithmetic. Example: 30 wakeups over 600,000 ms
                            // gives 3.
                            if (wakeupTime > 0 && screenofftime > 0 && wakeupTime * 60L * 1000 / screenofftime >= SystemDoctorManager.APP_WAKEUP_ALARM_COUNT) {
                                listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_WAKEUP_ALARM,
                                        wakeupName, 0, wakeupTime));
                            }
                            // Mobile radio and GPS are measured against battery realtime; a share
                            // above the ratio or a time above the limit is enough on its own.
                            if ((mobile > 0 && whichRealtime > 0 && (100 * mobile / whichRealtime > SystemDoctorManager.APP_MOBILE_RADIO_RATIO || (mobile > SystemDoctorManager.APP_MOBILE_RADIO_TIME)))) {
                                listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_MOBILE_RADIO,
                                        "aradioa", mobile, 0));
                            }
                            if ((gps > 0 && whichRealtime > 0 && (100 * gps / whichRealtime > SystemDoctorManager.APP_GPS_RATIO || (gps > SystemDoctorManager.APP_GPS_TIME)))) {
                                listAbnormalRecord.add(new AppAbnormalRecord(uid, name, SystemDoctorManager.TYPE_APP_GPS,
                                        "agpsa", gps, 0));
                            }
                        }
                    }
                    // Any abnormal record adds the title. Rows follow only for background CPU and
                    // wakelock records, added in two passes so each type stays together. Each app
                    // gets a name row followed by a detail row, the pair the click listener
                    // depends on.
                    if (listAbnormalRecord.size() > 0) {
                        mResultStats.add(createInfoBean(strAppAbPower));
                        int pl = 0;
                        int larSize = listAbnormalRecord.size();
                        for (int i = 0; i < larSize; i++) {
                            AppAbnormalRecord cpuRecord = listAbnormalRecord.get(i);
                            if (SystemDoctorManager.TYPE_APP_BG_CPU == cpuRecord.getaType()) {
                                pl++;
                                if (pl == 1) {
                                    mResultStats.add(createInfoBean(strAppBgcpu));
                                }
                                // The shown name comes from PkgInfoHelper, looked up with the
                                // record's name field.
                                mResultStats.add(createInfoBean(PkgInfoHelper.getAppName(mContext, cpuRecord.getuName()), strAppBgcpuHigh));
                                mResultStats.add(createInfoBean("Total BgCPU:", SystemDoctorUtil.formatDuration(cpuRecord.getTime())));
                                flag = true;
                            }
                        }
                        pl = 0;
                        for (int i = 0; i < larSize; i++) {
                            AppAbnormalRecord pwlRecord = listAbnormalRecord.get(i);
                            if (SystemDoctorManager.TYPE_APP_WAKELOCK == pwlRecord.getaType()) {
                                pl++;
                                if (pl == 1) {
                                    mResultStats.add(createInfoBean(strAppWakelock));
                                }
                                mResultStats.add(createInfoBean(PkgInfoHelper.getAppName(mContext, pwlRecord.getuName()), strAppWakelockLong));
                                // The Wake lock prefix is what the click listener matches to open
                                // the partial wakelock detail.
                                mResultStats.add(createInfoBean("Wake lock " + pwlRecord.getUid() + " " + pwlRecord.gettName()
                                        + ": ", SystemDoctorUtil.formatDuration(pwlRecord.getTime())));
                                flag = true;
                            }
                        }
                    }
                    // When cloud control is off, its hint replaces any earlier one and a profile
                    // update broadcast is sent. flag is set, so the no-findings hint below is not
                    // used.
                    if (!isCloudControlOpen()) {
                        Log.d(TAG, " wflog isCloudControlOpen = " + isCloudControlOpen());
                        flag = true;
                        fridentlyHint = mContext.getResources().getString(R.string.battery_info_not_cloudcontrol);
                        openCloudControl();
                    }
                    // Reached only when no finding row was added and cloud control is open.
                    if (!flag) {
                        fridentlyHint = mContext.getResources().getString(R.string.battery_info_nocheck_good);
                    }
                } else {
                    fridentlyHint = mContext.getResources().getString(R.string.battery_info_good);
                }
            } else {
                fridentlyHint = mContext.getResources().getString(R.string.battery_info_time_out);
            }
            // These are the values saved by the last upload on this path.
            long lastWhichRealTime = PreferenceUtils.getLongValue(mContext, battery_which_real_time_key, 0);
            long lastStartClockTime = PreferenceUtils.getLongValue(mContext, battery_start_clock_time_key, 0);
            Log.e(TAG,"wflog systemdoctor catch and upload debug true");
            // An upload runs when the start clock time differs from the stored one, or when it
            // matches and battery realtime has grown by more than an hour. Example: a stored
            // 5,000,000 ms and a current 8,700,000 differ by 3,700,000, so it uploads.
            if (start_clock_time != lastStartClockTime || (start_clock_time == lastStartClockTime && whichRealtime - lastWhichRealTime > UPLOAD_INTERNAT_TIME)) {
                // A non-empty hint is written alone. The list is written only when no hint is set,
                // which happens when findings were added and cloud control is open.
                if (fridentlyHint != null && fridentlyHint.length() > 0) {
                    File resultFile = new File(POWER_DIAGNOSE_RESTUL);
                    PrintWriter pw = null;
                    try {
                        if (!resultFile.exists()) {
                            resultFile.createNewFile();
                        }
                        pw = new PrintWriter(new FileOutputStream(resultFile));
                        pw.println(fridentlyHint);
                    } catch (IOException e) {
                        Log.e(TAG, "createResultFile no check error");
                    } finally {
                        if (pw != null) {
                            pw.close();
                        }
                    }
                } else {
                    PrintWriter pw = null;
                    // The header rows alone make this true, so the dump always runs in this
                    // branch.
                    if (mResultStats.size() > 2) {
                        File resultFile = new File(POWER_DIAGNOSE_RESTUL);
                        try {
                            if (!resultFile.exists()) {
                                resultFile.createNewFile();
                            }
                            pw = new PrintWriter(new FileOutputStream(resultFile));
                            for(AttributeInfoBean stat : mResultStats){
                                if ((stat.attributeTitle != null) && (stat.attributeTitle != "") && (stat.attributeTitle.length() > 0)){
                                    pw.println(stat.attributeTitle);
                                }
                                if (((stat.attributeName != null) && (stat.attributeName != "") && (stat.attributeName.length() > 0))||
                                        ((stat.attributeValue != null) && (stat.attributeValue != "") && (stat.attributeValue.length() > 0))){
                                    pw.println(stat.attributeName + " | " + stat.attributeValue);
                                }
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "createResultFile error");
                        } finally {
                            if (pw != null) {
                                pw.close();
                            }
                        }
                    }
                }
                // The test file, if present, is copied into the draft folder before the bug report
                // is requested.
                if (new File(PHONE_POWER_CUSTOMER_RESTUL).exists()){
                    copyFile(PHONE_POWER_CUSTOMER_RESTUL, POWER_CUSTOMER_RESTUL);
                }
                Log.e(TAG,"wflog systemdoctor start catchBugReport...");
                BugreportUtils.catchBugReport(mContext, SystemDoctorManager.SYSTEM_DOCTOR_CBU_TYPE, SystemDoctorManager.SYSTEM_DOCTOR_CBU_FLAG, createJira);
                // Both markers are saved after the bug report call, so the next upload waits for a
                // new stats period or another hour of battery time.
                PreferenceUtils.setLongValue(mContext, battery_which_real_time_key, whichRealtime);
                PreferenceUtils.setLongValue(mContext, battery_start_clock_time_key, start_clock_time);
            }
        }
    }

    /**
     * Returns num as a percentage of den with two decimals, or "--%" when den is 0; 1,800 of 7,200
     * gives "25.00%". The default locale decides the decimal separator.
     */
    private String formatRatio(long num, long den) {
        String finalformat;
        if (den == 0) {
            finalformat = "--%";
        } else {
            float perc = ((float) num) / ((float) den) * 100;
            finalformat = String.format("%.2f%%", perc).toString();
        }
        return finalformat;
    }

    /**
     * Work is queued only when the flag is true and a background handler exists. Removing message
     * 1 first keeps at most one refresh pending.
     */
    private void requestData(boolean flag) {
        if (mBackgroundHandler != null && flag) {
            mBackgroundHandler.removeMessages(1);
            mBackgroundHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void initData() {
        // Called from onCreate before any refresh can run.
        mResultStats = new ArrayList<>();
        createDraftDir();
    }
    // checks whether PowerKeeper cloud control is enabled
    private boolean isCloudControlOpen() {
        // lastConfigure is local and starts null on every call, so the first branch of the chain
        // below always runs and lastConfigure simply takes lconfigure.
        String lconfigure = null;
        String lastConfigure = null;

        // When the global status is off and the user setting is neither ultimate nor
        // ultimate_extra, the state is DISABLE_STATE.
        boolean enable = GlobalFeatureConfigureHelper.getConfigureStatusBoolean(mContext);
        lconfigure = GlobalFeatureConfigureHelper.getUserConfigure(mContext, 0);
        if (!enable && !isEnableManually(lconfigure))
            mConfigureState = DISABLE_STATE;
        else {
            // normal and disable both become enhance here, so this branch never yields
            // DISABLE_STATE; an unrecognised string leaves NORMAL_STATE.
            if (lconfigure.equals("normal") || lconfigure.equals("disable")) {
                lconfigure = "enhance";
            }
            Log.d(TAG, " wflog powerkeeper lconfigure" + lconfigure);

            if (lastConfigure == null) {
                lastConfigure = lconfigure;
            } else if (lastConfigure.equals("disable")) {
                if (!lconfigure.equals("disable"))
                    lastConfigure = lconfigure;
            } else if (lastConfigure.equals("normal")) {
                if (!lconfigure.equals("disable"))
                    lastConfigure = lconfigure;
            } else if (lastConfigure.equals("enhance")) {
                if (lconfigure.equals("ultimate"))
                    lastConfigure = lconfigure;
            } else if (lastConfigure.equals("ultimate")) {
                if (lconfigure.equals("ultimate_extra"))
                    lastConfigure = lconfigure;
            }
            if (!lastConfigure.equals("disable")) {
                mConfigureState = NORMAL_STATE;
            }

            // Example: enhance gives 2, ultimate gives 3 and ultimate_extra gives 4.
            if (lastConfigure.equals("enhance")) {
                mConfigureState = ENHANCE_STATE;
            } else if (lastConfigure.equals("ultimate")) {
                mConfigureState = ULTIMATE_STATE;
            } else if (lastConfigure.equals("ultimate_extra")) {
                mConfigureState = ULTIMATE_EXTRA_STATE;
            }
        }
        Log.d(TAG, " wflog powerkeeper mConfigureState" + mConfigureState);
        // Any state but DISABLE_STATE counts as open.
        return (mConfigureState == DISABLE_STATE)?false:true;
    }
    // ultimate modes count as manually enabled cloud control
    private boolean isEnableManually(String config) {
        Log.d(TAG, "wflog powerkeeper manually enable, config = " + config);
        // A null setting counts as not enabled manually.
        return  (config != null) && (config.equals("ultimate") || config.equals("ultimate_extra"));
    }

    private void openCloudControl() {
        try {
            // Sends the update_profile broadcast to the named receiver through the am command as
            // user 0. exec is not waited on, so only a failure to start the process is logged.
            String cmd = "am broadcast --user 0 -a update_profile com.miui.powerkeeper/com.miui.powerkeeper.cloudcontrol.CloudUpdateReceiver";
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            Log.d(TAG, "wflog openCloudControl failed ");
        }
    }

    private void createDraftDir() {
        // Each folder is made only if missing. mkdirs results are ignored, so a failure shows up
        // later as an IOException when the result file is written.
        File dirbox = new File(DRAFT_BOX_PATH);
        File dirout = new File(DRAFT_OUT_PATH);
        if (!dirbox.exists()) {
            dirbox.mkdirs();
        }
        if (!dirout.exists()) {
            dirout.mkdirs();
        }
    }
    // copies the test result file
    private void copyFile(String sourceAddress,String targetAddress ){
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Opening the target truncates any earlier copy.
            inputStream = new FileInputStream(sourceAddress);
            outputStream = new FileOutputStream(targetAddress);
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int i = 0;
            while ((i = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, i);
            }
            // The streams are closed here and again in finally; the second close covers a failure
            // partway through.
            outputStream.flush();
            inputStream.close();
            outputStream.close();
        } catch (Exception e) {
            // A failure is only logged, and the target may be left partly written.
            Log.d(TAG, "wflog copy final file fail"+ e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
