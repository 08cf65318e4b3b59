/*
 * Builds a battery-history page from two independent loads. Each time the page resumes, LoadTask
 * fetches the full history on a thread-pool AsyncTask and passes it to the level chart, the
 * hardware bar and the title. Once the view exists, message 1 goes to the inherited background
 * handler: getData fills mResultStats with statistic rows, then message 1 goes to the UI handler,
 * where fillUI binds those rows to the list. mResultStats is the state shared between the
 * background fill and the main-thread display. A blank, clickable action-bar label shows the
 * device IMEI, read by reflection, after three quick taps.
 */
package com.xiaomi.systemdoctor.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.android.system.Device;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.general.AttributeInfoAdapter;
import com.xiaomi.systemdoctor.analysis.MiStatsWrapper;
import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.battery.BatteryHistoryLoadManager;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.BatteryHistoryInfo;
import com.xiaomi.systemdoctor.bean.base.FormatDataUtil;
import com.xiaomi.systemdoctor.bean.base.SystemDoctorUtil;
import com.xiaomi.systemdoctor.bean.kernel.BatteryStatsProxy;
import com.xiaomi.systemdoctor.util.ReflectBuilderUtil;
import com.xiaomi.systemdoctor.util.TimeUtils;
import com.xiaomi.systemdoctor.widget.BatteryHardwareBar;
import com.xiaomi.systemdoctor.widget.BatteryLevelChart;
import com.xiaomi.systemdoctor.widget.ScrollHeightConflictListView;

import java.util.ArrayList;

public class BatteryHistorian2 extends BaseFragment {
    private static final String TAG = BatteryHistorian2.class.getSimpleName();
    private AttributeInfoAdapter mAttributeAdapter;
    private ListView mLvBatteryInfo;
    private TextView mTvBatteryDetail;
    private Context mContext;
    /**
     * Upper limit on rows shown for each of the kernel wakelock, partial wakelock and kernel
     * wakeup sections.
     */
    private static final int TOP = 10;
    /**
     * getData writes this off the main thread and clears it first; fillUI reads it only after
     * message 1 reaches the UI handler.
     */
    private ArrayList<AttributeInfoBean> mResultStats;
    private TextView mHideImei;
    private int mClickCount;// 记录当前点击时间上的点击次数
    private long mPrevClickTime;// 记录当前点击的时间
    private TextView mStaticTime;
    /**
     * Taps needed to reveal the IMEI, each within SHOW_IMEI_CLICK_INTERVAL milliseconds of the tap
     * before it.
     */
    private static final int SHOW_IMEI_CLICK_COUNT = 3;
    private static final int SHOW_IMEI_CLICK_INTERVAL = 500;
    private BatteryLevelChart mChart;
    private BatteryHardwareBar mHardwareBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the row list before any view exists, so getData never sees a null list.
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the page reloads the chart, hardware bar and
        // title.
        updateUI();
        // Paired with recordPageEnd in onPause.
        MiStatsWrapper.recordPageStart(getContext(), "synthetical_statistics");
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatsWrapper.recordPageEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // customizeActionBar reads mContext to build its label, so mContext must be set before
        // that call; the next assignment then replaces it with the activity.
        mContext = getContext();
        View rootView = inflater.inflate(R.layout.fragment_battery_history, container, false);
        mTvBatteryDetail = (TextView) rootView.findViewById(R.id.tv_battery_detail);
        customizeActionBar();
        mContext = getActivity();

        mStaticTime = (TextView) rootView.findViewById(R.id.title);
        mChart = (BatteryLevelChart) rootView.findViewById(R.id.chart);
        mHardwareBar = (BatteryHardwareBar) rootView.findViewById(R.id.hardware_bar);
        mLvBatteryInfo = (ListView) rootView.findViewById(R.id.lv_battery_info);
        // The adapter is only attached to the list in fillUI, once rows exist.
        mAttributeAdapter = new AttributeInfoAdapter(mContext);
        return rootView;
    }

    @Override
    public void initView(View view) {
    }

    @Override
    public void initData() {
        mResultStats = new ArrayList<AttributeInfoBean>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTvBatteryDetail.setText("");
        // Starts the background statistics load that ends in fillUI.
        requestData(true);
    }

    private void fillUI() {
        // With no rows, the list keeps whatever adapter and content it had before.
        if (mResultStats == null || mResultStats.size() < 1) {
            return;
        }
        mLvBatteryInfo.setAdapter(mAttributeAdapter);
        mAttributeAdapter.updateData(mResultStats);
        // Recomputes the list height from its children, so it has to follow updateData.
        ScrollHeightConflictListView.setListViewHeightBasedOnChildren(mLvBatteryInfo);
    }

    @Override
    public void doInBackground(Message msg) {
        super.doInBackground(msg);
        switch (msg.what) {
            case 1:
                try {
                    // If getData throws, the UI message is never sent, so fillUI does not run and
                    // the list is left unchanged.
                    getData();
                    mUiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    Log.d(TAG, "statistics doInBackground failed");
                }
                break;
            default:
                break;
        }
    }

    private void updateUI() {
        LoadTask loadTask = new LoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateTitle(long usageRealTime) {
        // usageRealTime is divided by 1000 before formatting; for example, 7,200,000 becomes 7200.
        String duration = TimeUtils.formatElapsedTime(mContext, usageRealTime / 1000);
        String timeString = getString(R.string.battery_stats_on_battery, duration);
        mStaticTime.setText(timeString);
    }

    private class LoadTask extends AsyncTask<Void, Void, BatteryHistoryInfo> {

        @Override
        protected BatteryHistoryInfo doInBackground(Void... params) {
            // Runs on a pool thread; the result is handed to onPostExecute on the main thread.
            return BatteryHistoryLoadManager.getInstance().getFullHistoryInfo(mContext);
        }

        @Override
        protected void onPostExecute(BatteryHistoryInfo historyInfo) {
            // The page may have left, e.g. the phone was turned, while the history loaded.
            if (!isAdded()) {
                return;
            }
            mChart.setStats(historyInfo.historyItemList);
            mChart.invalidate();
            // The hardware bar receives the pool executor to do its own work with the same items.
            mHardwareBar.setStats(historyInfo.historyItemList, AsyncTask.THREAD_POOL_EXECUTOR);
            mHardwareBar.invalidate();
            updateTitle(historyInfo.usageRealTime);
        }
    }

    private void customizeActionBar() {
        // The label's text is only spaces, so it is an invisible tap target in the action bar.
        mHideImei = new TextView(mContext);
        mHideImei.setClickable(true);
        mHideImei.setGravity(Gravity.CENTER_VERTICAL);
        mHideImei.setText("                                      ");
        mHideImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = SystemClock.elapsedRealtime();
                // Starts a new count on the first tap or after a gap longer than 500 ms. Taps at
                // 0, 300 and 700 ms give counts 1, 2 and 3 and reveal the IMEI; taps at 0 and 600
                // ms reset the count to 1.
                if (mPrevClickTime == 0 || currentTime - mPrevClickTime > SHOW_IMEI_CLICK_INTERVAL) {
                    mPrevClickTime = currentTime;
                    mClickCount = 1;
                } else {
                    mClickCount++;
                    // The time is updated on every quick tap, so each gap is measured from the
                    // previous tap, not from the first.
                    mPrevClickTime = currentTime;
                    if (mClickCount >= SHOW_IMEI_CLICK_COUNT) {
                        String imei = getImei();
                        // If no IMEI comes back, the label stays blank and clickable, and each
                        // further quick tap tries again.
                        if (!TextUtils.isEmpty(imei)) {
                            String imeiText = getString(R.string.pc_battery_history_show_imei) + imei;
                            mHideImei.setText(imeiText);
                            // Turns the label off after the reveal, so later taps cannot rewrite
                            // it.
                            mHideImei.setClickable(false);
                        }
                    }
                }
            }
        });
        float textSize = getResources().getDimension(R.dimen.battery_history_imei_textsize);
        mHideImei.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mHideImei.setTextColor(getResources().getColor(R.color.pc_battery_history_imei_color));
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // setMarginEnd takes pixels, so this margin does not scale with screen density.
        params.setMarginEnd(40);
        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        getActivity().getActionBar().setCustomView(mHideImei, params);
    }

    private String getImei() {
        String imei = null;
        // On multi-SIM devices the IMEI of slot 0 is requested; otherwise the single-SIM getImei
        // call is used.
        if (isMultiSimEnabled()) {
            imei = ReflectBuilderUtil.ReflAgent.getClass("miui.telephony.TelephonyManager").callStatic("getDefault", null)
                    .setResultToSelf()
                    .call("getImeiForSlot", new Class[]{int.class}, 0)
                    .stringResult();
        } else {
            imei = ReflectBuilderUtil.ReflAgent.getClass("miui.telephony.TelephonyManager").callStatic("getDefault", null)
                    .setResultToSelf()
                    .call("getImei", null)
                    .stringResult();
        }
        return imei;
    }

    private boolean isMultiSimEnabled() {
        // Same reflective chain as getImei: the static getDefault result becomes the target of the
        // next call.
        return ReflectBuilderUtil.ReflAgent.getClass("miui.telephony.TelephonyManager").callStatic("getDefault", null)
                .setResultToSelf()
                .call("isMultiSimEnabled", null)
                .booleanResult();
    }

    @Override
    public void doInMainThread(Message msg) {
        super.doInMainThread(msg);
        switch (msg.what) {
            case 1:
                fillUI();
                break;
            default:
                break;
        }
    }

    private AttributeInfoBean createInfoBean(String attributeName, String attributeValue,
            int attributeValueColor) {
        AttributeInfoBean bean = new AttributeInfoBean();
        bean.attributeName = attributeName;
        bean.attributeValue = attributeValue;
        bean.textColor = attributeValueColor;
        return bean;
    }

    private AttributeInfoBean createInfoBean(String attributeName, String attributeValue) {
        // Rows without an explicit colour use main_black; section headers pass main_green.
        return createInfoBean(attributeName, attributeValue,
                getResources().getColor(R.color.main_black));
    }

    private void getData() throws Exception {
        // Clearing first keeps repeated loads from appending duplicate rows.
        mResultStats.clear();
        BatteryStatsProxy stats = BatteryStatsProxy.getInstance(mContext);

        // 第一部分：统计结果
        String str_ststatistics_result = this
                .getApplication()
                .getResources()
                .getString(R.string.frg_vp_mult_sts_ststatistics_result);

        // 第一栏：手机信息
        String str_phone_model = this.getApplication().getResources()
                .getString(R.string.frg_vp_mult_sts_phone_model);
        String str_phone_version = this.getApplication().getResources()
                .getString(R.string.frg_vp_mult_sts_phone_version);

        // 手机型号和版本
        mResultStats.add(createInfoBean(str_ststatistics_result, "",
                getResources().getColor(R.color.main_green)));
        mResultStats.add(createInfoBean(str_phone_model, Device.getInstance(mContext)
                .getDeviceModel()));
        mResultStats.add(createInfoBean(str_phone_version, Device.getDeviceVersion()));
        // Without a battery-stats instance, the list holds only the header, model and version,
        // plus a second header row drawn in black.
        if (stats.getBatteryStatsInstance() == null) {
            mResultStats.add(createInfoBean(str_ststatistics_result, ""));
        } else {
            String str_kernel_wakelock = this.getApplication().getResources()
                    .getString(R.string.frg_vp_mult_sts_kernel_wakelock);
            String str_partial_wakelock = this.getApplication().getResources()
                    .getString(R.string.frg_vp_mult_sts_partial_wakelock);
            String str_kernel_wakeup = this.getApplication().getResources()
                    .getString(R.string.frg_vp_mult_sts_kernel_wakeup);
            String str_brightness_time = this.getApplication().getResources()
                    .getString(R.string.frg_vp_mult_sts_brightness_time);
            // Elapsed milliseconds times 1000 gives microseconds for the stats calls; their
            // results are divided by 1000 below. For example, 5,000 ms is passed as 5,000,000.
            long realtime = SystemClock.elapsedRealtime() * 1000;
            // 统计类型：自上次充满电以来
            int which = 0;
            long wifiRunningTime = stats.getWifiOnTime(realtime, which) / 1000;
            long batteryRealtime = stats.computeBatteryRealtime(realtime, which) / 1000;
            long screenOnTime = stats.getScreenOnTime(realtime, which) / 1000;
            long screenOffTime = (stats
                    .computeBatteryUptime(SystemClock.uptimeMillis() * 1000, which)) / 1000;
            long screenonofftime = stats.getScreenOffTime(realtime, which) / 1000;
            int screenOnDischarged = stats.getDischargeAmountScreenOnSinceCharge();
            int screenOffDischarged = stats.getDischargeAmountScreenOffSinceCharge();
            // Discharged percent times 3,600,000 divided by the time. Ten percent over 7,200,000
            // gives 5.00. The product is computed as an int before the cast to double. A zero time
            // yields Infinity, or NaN when nothing discharged, and String.format prints those
            // words.
            double s_screen_on = (double) (screenOnDischarged * 1000 * 3600) / screenOnTime;
            double s_screen_off = (double) (screenOffDischarged * 1000 * 3600) / screenonofftime;
            String screenon = String.format("%.2f (Discharged: %d%%)", s_screen_on,
                    screenOnDischarged);
            String screenoff = String.format("%.2f (Discharged: %d%%)", s_screen_off,
                    screenOffDischarged);

            // The statistics_result array must hold at least nine entries, since indexes 0 to 8
            // are read.
            String[] stc_strings = this.getApplication().getResources()
                    .getStringArray(R.array.statistics_result);
            mResultStats.add(createInfoBean(stc_strings[0],
                    SystemDoctorUtil.formatDuration(batteryRealtime)));
            mResultStats.add(
                    createInfoBean(stc_strings[1], SystemDoctorUtil.formatDuration(screenOnTime)));// 手机亮屏时长
            mResultStats.add(createInfoBean(stc_strings[2],
                    SystemDoctorUtil.formatDuration(screenonofftime)));// 手机息屏时长
            mResultStats.add(createInfoBean(stc_strings[3], screenon));
            mResultStats.add(createInfoBean(stc_strings[4], screenoff));

            stats.getWakelockStats1(mContext, 0, which, 0);
            // Indexes 0 and 1 are summed into the Mobile row and 2 and 3 into the WLAN row.
            long mrb = stats.getNetworkActivityBytes(0, which);
            long mtb = stats.getNetworkActivityBytes(1, which);
            long wrb = stats.getNetworkActivityBytes(2, which);
            long wtb = stats.getNetworkActivityBytes(3, which);
            long mt = stats.getMobileRadioActiveTime(realtime, which);
            long et = stats.getPhoneSignalScanningTime(realtime, which);

            mResultStats.add(
                    createInfoBean(stc_strings[5], FormatDataUtil.formatBytesLocked(mrb + mtb)));// Mobile
            mResultStats.add(
                    createInfoBean(stc_strings[6], FormatDataUtil.formatBytesLocked(wrb + wtb)));// WLAN

            // Adding 500 before dividing by 1000 rounds to the nearest unit: 2,499,600 becomes
            // 2,500 and 2,499,400 becomes 2,499.
            String mobiletime = SystemDoctorUtil.formatDuration((500 + mt) / 1000);
            // Falls back to "0s" when formatDuration returns an empty string, so the row never
            // shows a blank value.
            if (TextUtils.isEmpty(mobiletime)) {
                mobiletime = "0s";
            }
            mResultStats.add(createInfoBean(stc_strings[7], mobiletime));// Mobile在高功耗档时长
            String scantime = SystemDoctorUtil.formatDuration((500 + et) / 1000);
            if (TextUtils.isEmpty(scantime)) {
                scantime = "0s";
            }
            mResultStats.add(createInfoBean(stc_strings[8], scantime));// 搜寻蜂窝信号时长

            // 第四部分：屏幕亮度时长
            mResultStats.add(createInfoBean(str_brightness_time, "",
                    getResources().getColor(R.color.main_green)));
            String[] screen_brightness = this.getApplication().getResources()
                    .getStringArray(R.array.screen_brightness);
            // Reads five brightness levels, 0 to 4, so the screen_brightness array needs at least
            // five entries.
            for (int i = 0; i < 5; i++) {
                long time = stats.getScreenBrightnessTime(i, realtime, which) / 1000;
                String time_disp = SystemDoctorUtil.formatDuration(time);
                mResultStats.add(createInfoBean(screen_brightness[i], time_disp));
            }

            ArrayList<SystemDoctorUtil.TimerEntry> listWakelock = stats.getWakelockStats1(mContext, 0, 0, 0);
            ArrayList<SystemDoctorUtil.TimerEntry> listKernelWakelock = stats.getKernelWakelockStats1(mContext, 0, true);
            ArrayList<SystemDoctorUtil.TimerEntry> listKernelWakeup = stats.getKernelWakeups(mContext, 0, true);
            // Sorting first decides which entries make up the first TOP rows shown below.
            SystemDoctorUtil.sortTimerEntry(listWakelock);
            SystemDoctorUtil.sortTimerEntry(listKernelWakelock);
            SystemDoctorUtil.sortTimerEntry(listKernelWakeup);

            if (listKernelWakelock.size() > 0) {
                mResultStats.add(createInfoBean(str_kernel_wakelock, "",
                        getResources().getColor(R.color.main_green)));

                // 添加KernelWakelock显示
                int lkwSize = listKernelWakelock.size();
                // Stops at TOP rows even when the list is longer.
                for (int lkw = 0; lkw < lkwSize && lkw < TOP; lkw++) {
                    SystemDoctorUtil.TimerEntry kwlTimer = listKernelWakelock.get(lkw);
                    int mUid = kwlTimer.mUid;
                    String name = kwlTimer.mName;
                    long time = kwlTimer.mTime;
                    int count = kwlTimer.mCount;
                    // The name is fitted to 30 characters by changeStr so row labels line up.
                    mResultStats.add(createInfoBean(changeStr(name, 30, 5, 22),
                            SystemDoctorUtil.formatDuration(time) + "(" + count + "次)"));
                }
            }

            if (listWakelock.size() > 0) {
                mResultStats.add(createInfoBean(str_partial_wakelock, "",
                        getResources().getColor(R.color.main_green)));

                // 添加PartialWakelock显示
                int lwSize = listWakelock.size();
                for (int lw = 0; lw < lwSize && lw < TOP; lw++) {
                    SystemDoctorUtil.TimerEntry wlTimer = listWakelock.get(lw);
                    int mUid = wlTimer.mUid;
                    String name = wlTimer.mName;
                    long time = wlTimer.mTime;
                    int count = wlTimer.mCount;

                    mResultStats.add(createInfoBean(
                            changeStr(String.valueOf(mUid), 8, 1, 4) + changeStr(name, 30, 5, 22),
                            SystemDoctorUtil.formatDuration(time) + "" + "(" + count + "次)"));
                }
            }

            if (listKernelWakeup.size() > 0) {
                mResultStats.add(createInfoBean(str_kernel_wakeup, "",
                        getResources().getColor(R.color.main_green)));

                // 添加KernelWakeup显示
                int lkpSize = listKernelWakeup.size();
                for (int lkp = 0; lkp < lkpSize && lkp < TOP; lkp++) {
                    SystemDoctorUtil.TimerEntry kwpTimer = listKernelWakeup.get(lkp);
                    int mUid = kwpTimer.mUid;
                    String name = kwpTimer.mName;
                    long time = kwpTimer.mTime;
                    int count = kwpTimer.mCount;
                    mResultStats.add(createInfoBean(changeStr(name, 30, 5, 22),
                            SystemDoctorUtil.formatDuration(time) + "(" + count + "次)"));
                }
            }
        }

    }

    /**
     * Fits str to exactly len characters. Equal length is returned as is. A shorter string is
     * padded with trailing spaces. A longer one keeps its first start and last end characters with
     * "..." between them, which gives len characters only when start + end + 3 equals len. With
     * 30, 5, 22, a 40-character name keeps 5 + 3 + 22 = 30 characters. With 8, 1, 4, the uid
     * 1234567890 becomes 1...7890. The calls rely on end not exceeding the length, which holds
     * because the string is longer than len.
     */
    private String changeStr(String str, int len, int start, int end) {
        int size = str.length();
        String temp_str = str;
        if (size == len) {
            return temp_str;
        } else if (size < len) {
            for (int i = 0; i < len - size; i++) {
                temp_str += " ";
            }
            return temp_str;
        } else {
            String temp_start = temp_str.substring(0, start);
            String temp_end = temp_str.substring(temp_str.length() - end);
            temp_str = temp_start + "..." + temp_end;
            return temp_str;
        }
    }

    private void requestData(boolean refresh) {
        // Message 1 is the only one doInBackground acts on.
        mBackgroundHandler.sendEmptyMessage(1);
    }
}
