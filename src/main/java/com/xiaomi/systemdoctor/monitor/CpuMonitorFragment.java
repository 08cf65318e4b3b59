/*
 * Shows live CPU data in a fragment: current per-core frequencies in a grid chart, and a list of
 * processes with a positive CPU share drawn from the first ten parsed dumpsys cpuinfo lines. The
 * fragment relies on messages posted to mBackgroundHandler reaching doInBackground and those
 * posted to mUiHandler reaching doInMainThread. onCreateView and onResume post code 1, whose
 * background step builds one CpuInfoBean per core from the sysfs present range and starts two
 * polling chains. The frequency chain reads each core's scaling_cur_freq, redraws the grid and
 * reschedules after 1000 ms; the load chain runs dumpsys, redraws the list and reschedules after
 * 3000 ms. The chart and list flags, shared by both threads, decide whether each chain goes on,
 * and onPause clears them and drops the background handler.
 */
package com.xiaomi.systemdoctor.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.CpuChartAdapter;
import com.xiaomi.systemdoctor.adapter.general.AttributeInfoAdapter;
import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.CpuInfoBean;
import com.xiaomi.systemdoctor.bean.CpuRateBean;
import com.xiaomi.systemdoctor.bean.ProcessInfo;
import com.xiaomi.systemdoctor.widget.ScrollHeightConflictListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class CpuMonitorFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private static String TAG = "CpuMonitorFragment";

    /**
     * Codes for the background side: 2 reads core frequencies and 3 runs the process load read.
     * Code 1 is used as a literal on both sides, meaning set-up in doInBackground and grid redraw
     * in doInMainThread; codes only need to differ within one handler.
     */
    private static final int MSG_GET_CPU_RATES_DATA = 2;
    private static final int MSG_GET_CPU_LOAD_DATA = 3;

    /**
     * UI-side code posted after each load read; it redraws the process list and schedules the next
     * read.
     */
    private static final int MSG_UPDATE_CPU_LOAD_UI = 4;

    /**
     * cpu得信息路径
     */
    private static final String CPU_SUPPORT_COUNT_PATH = "/sys/devices/system/cpu/present";
    //当前cpu的频率
    private static final String CPU0_CURRENT_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    //cpu各个档位的时间
    public static final String CPU0_TIME_IN_STATE = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";


    /**
     * One entry per core, rebuilt by each background code 1 and read by both the frequency read
     * and the grid redraw; a rebuild starts every core's sample history empty.
     */
    private ArrayList<CpuInfoBean> cpuInfoBeans;

    private Context mContext;
    private CpuChartAdapter mChartAdapter;
    private AttributeInfoAdapter mAdapter;
    private ListView mLvCpuRate;
    private GridView mGridView;
    private TextView mTvFloatFlame;
    private LinearLayout mLlSwitchList;
    private RelativeLayout mRlSwitchChart;
    private TextView mTvSwitchChart;
    private TextView mTvSwitchList;
    /**
     * The chart and list flags keep their polling chains going and drive the labels in
     * updateSwitchView; the float flag tracks whether LoadAverageService was last started from
     * here.
     */
    private boolean mSwitchFloatFlame = false;
    private boolean mSwitchList = false;
    private boolean mSwitchChart = true;

    private int cpuCountSystemSupport;
    private int cpuCount;
    private int thermalTemp;
    private ArrayList<CpuRateBean> cpuRateBeans;


    /**
     * At most ten parsed processes, a view of the list built in getCpuLoadData; it is null until
     * the first load read, which always runs before the list redraw is posted.
     */
    List<ProcessInfo> cpuRateSubListed;

    /**
     * 初始化视图
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View llData = inflater.inflate(R.layout.fragment_cpu_monitor, container, false);
        mContext = getActivity();
        mLvCpuRate = (ListView) llData.findViewById(R.id.lv_cpu);
        mTvFloatFlame = (TextView) llData.findViewById(R.id.tv_switch_floatflame);
        mTvFloatFlame.setOnClickListener(this);
        mTvSwitchList = (TextView) llData.findViewById(R.id.tv_switch_list);
        mLlSwitchList = (LinearLayout) llData.findViewById(R.id.ll_switch_list);
        mLlSwitchList.setOnClickListener(this);
        mRlSwitchChart = (RelativeLayout) llData.findViewById(R.id.rl_switch_chart);
        mRlSwitchChart.setOnClickListener(this);
        mTvSwitchList.setOnClickListener(this);
        mTvSwitchChart = (TextView) llData.findViewById(R.id.tv_switch_chart);
        mTvSwitchChart.setOnClickListener(this);
        // Labels are set from the initial flags, chart on and list off, until the set-up step
        // turns both on.
        updateSwitchView();

        //cpu的信息列表
        mAdapter = new AttributeInfoAdapter(mContext, R.layout.item_cpu_list);
        mLvCpuRate.setAdapter(mAdapter);

        //初始化gridView
        mGridView = (GridView) llData.findViewById(R.id.gv_cpu_group);
        mGridView.setOnItemClickListener(this);

        //gridview的适配器
        mChartAdapter = new CpuChartAdapter(mContext);
        mGridView.setAdapter(mChartAdapter);

        // Set-up is posted only when the background handler exists; without it nothing is read and
        // the views stay empty.
        if (null != mBackgroundHandler) {
            Message msg = Message.obtain();
            msg.what = 1;
            mBackgroundHandler.sendMessage(msg);
        }
        return llData;
    }


    @Override
    protected void doInBackground(Message msg) {
        switch (msg.what) {
            //获取不同CPU的信息：名称和路径
            case 1:
                String cpuCountSystemSupportStr = getCpuInfoData(CPU_SUPPORT_COUNT_PATH);
                // The present file holds a core range such as 0-7, giving startIndex 0, endIndex 7
                // and eight beans cpu0 to cpu7; a single core written as 0 splits to one element,
                // so both ends are 0.
                String[] cpuCountList = cpuCountSystemSupportStr.split("-");
                cpuInfoBeans = new ArrayList<CpuInfoBean>();
                int startIndex = Integer.parseInt(cpuCountList[0]);
                int endIndex = Integer.parseInt(cpuCountList[cpuCountList.length - 1]);
                for (int i = startIndex; i <= endIndex; i++) {
                    String cpuFreq = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
                    CpuInfoBean cpuInfoBean = new CpuInfoBean();
                    cpuInfoBean.path = cpuFreq;
                    cpuInfoBean.name = "cpu" + i;
                    cpuInfoBeans.add(cpuInfoBean);
                }
                //请求读取cpu的频率和负载
                {
                    // Both chains start at once here; later rounds are scheduled from the UI side.
                    Message message = Message.obtain();
                    message.what = MSG_GET_CPU_RATES_DATA;
                    mBackgroundHandler.sendMessage(message);
                }
                {
                    Message message = Message.obtain();
                    message.what = MSG_GET_CPU_LOAD_DATA;
                    mBackgroundHandler.sendMessage(message);
                }
                // Both switches are forced on, so each chain's reschedule check passes even if a
                // click had turned one off.
                mSwitchList = true;
                mSwitchChart = true;
                break;
            //获取CPU频率
            case MSG_GET_CPU_RATES_DATA:
                // With no cores found nothing is read and no redraw is posted, so the frequency
                // chain ends here.
                if (!cpuInfoBeans.isEmpty()) {
                    getCpuRatesData();
                    Message msguichart = Message.obtain();
                    msguichart.what = 1;
                    mUiHandler.sendMessage(msguichart);
                }
                break;
            case MSG_GET_CPU_LOAD_DATA:
                // The load step has no such guard; it always posts the list redraw, even when
                // dumpsys gave nothing.
                getCpuLoadData();
                Message msguiload = Message.obtain();
                msguiload.what = MSG_UPDATE_CPU_LOAD_UI;
                mUiHandler.sendMessage(msguiload);
                break;
            default:
                break;
        }


    }

    @Override
    protected void doInMainThread(Message msg) {
        switch (msg.what) {
            //更新图表UI
            case 1:
                updateSwitchView();
                fillUi();
                if (null != mBackgroundHandler && mSwitchChart) {
                    // The frequency chain repeats every 1000 ms while the chart is on. The null
                    // check stops rescheduling once onPause has dropped the handler. A read already
                    // pending is replaced, so the starts from onCreateView and onResume leave one
                    // chain.
                    mBackgroundHandler.removeMessages(MSG_GET_CPU_RATES_DATA);
                    mBackgroundHandler.sendEmptyMessageDelayed(MSG_GET_CPU_RATES_DATA, 1000);
                }
                break;
            //更新cpu过载UI
            case MSG_UPDATE_CPU_LOAD_UI:
                updateSwitchView();
                fillCpuLoadUi();
                if (null != mBackgroundHandler && mSwitchList) {
                    // The process load chain repeats every 3000 ms while the list is on, slower
                    // than the frequency chain, because each round runs dumpsys.
                    mBackgroundHandler.removeMessages(MSG_GET_CPU_LOAD_DATA);
                    mBackgroundHandler.sendEmptyMessageDelayed(MSG_GET_CPU_LOAD_DATA, 3000);
                }
                break;
            default:
                break;
        }
    }

    //填充cpu load的UI
    private void fillCpuLoadUi() {
        // An empty round leaves the list showing the previous rows rather than clearing it.
        if (!cpuRateSubListed.isEmpty()) {
            ArrayList<AttributeInfoBean> mAttrInfoList = new ArrayList<AttributeInfoBean>();
            for (int i = 0; i < cpuRateSubListed.size(); i++) {
                // Processes at 0 are hidden, so the list can show fewer than ten rows, for example
                // three when seven of ten read 0.
                if (cpuRateSubListed.get(i).mPercent > 0) {
                    AttributeInfoBean infoBean = new AttributeInfoBean();
                    infoBean.attributeName = cpuRateSubListed.get(i).mPName + ":";
                    infoBean.attributeValue = String.valueOf(cpuRateSubListed.get(i).mPercent) + "％";
                    mAttrInfoList.add(infoBean);
                }
            }
            mAdapter.updateData(mAttrInfoList);
            // The list height is recomputed from the new children after each update.
            ScrollHeightConflictListView.setListViewHeightBasedOnChildren(mLvCpuRate);
        }
    }

    /**
     * 填充频率视图
     */
    private void fillUi() {
        if (!cpuInfoBeans.isEmpty()) {
            for (int i = 0; i < cpuInfoBeans.size(); i++) {
                AttributeInfoBean infoBean = new AttributeInfoBean();
                infoBean.attributeName = cpuInfoBeans.get(i).name + ":";
                infoBean.attributeValue = cpuInfoBeans.get(i).lastedFreq;
            }
            // The adapter gets the shared bean list itself, whose lastedFreq and rateBeans come
            // from the latest frequency read.
            mChartAdapter.updateData(cpuInfoBeans);
            ScrollHeightConflictListView.setGridViewHeightBasedOnChildren(mGridView);
        }

    }

    /**
     * Returns only the first line of the file, or null when it is missing or unreadable; the
     * set-up step splits that result directly.
     */
    public String getCpuInfoData(String path) {
        String line = null;
        BufferedReader reader = null;
        FileReader fReader = null;
        try {
            fReader = new FileReader(path);
            reader = new BufferedReader(fReader);
            line = reader.readLine();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != fReader) {
                try {
                    fReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reposting code 1 rebuilds the core list and restarts both chains.
        if (null != mBackgroundHandler) {
            Log.i("hahaha", "mBackgroundHandler != null");
            Message msg = Message.obtain();
            msg.what = 1;
            mBackgroundHandler.sendMessage(msg);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flags are cleared first, so a redraw already queued on the UI side does not
        // reschedule.
        mSwitchChart = false;
        mSwitchList = false;
        mSwitchFloatFlame = false;
        updateSwitchView();
        if (null != mBackgroundHandler) {
            // Pending reads are dropped and the looper stopped; the null field is what every later
            // post checks before sending.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mBackgroundHandler.getLooper().quit();
            mBackgroundHandler = null;
        }
    }

    public void getCpuLoadData() {
        // Runs dumpsys synchronously on the background thread, parses accepted lines into
        // ProcessInfo and keeps the first ten for the list redraw.
        List<String> procInfolist = getAllProcessInfoFromCpuInfo();

        String pInfo = null;
        List<ProcessInfo> pInfoListByCpuRate = new ArrayList<ProcessInfo>();

        // The previous sublist is cleared before the new one is built; it is a view of the last
        // round's list.
        if (cpuRateSubListed == null) {
            cpuRateSubListed = new ArrayList<ProcessInfo>();
        } else {
            cpuRateSubListed.clear();
        }

        int j = 0;
        for (int i = 0; i < procInfolist.size(); i++) {
            pInfo = procInfolist.get(i);
            // Lines that ProcessInfo does not accept as a process line are skipped before parsing.
            if (pInfo == null || !ProcessInfo.isValidProInfoLine(pInfo)) {
                continue;
            }
            // Only the first five valid lines are logged, with blank lines after the fourth.
            if (j < 5) {
                Log.i("bababa", "进程信息：" + pInfo);
                j++;
                if (j == 4) Log.i("bababa", "\n\n\n\n");
            }
            pInfoListByCpuRate.add(new ProcessInfo(pInfo));
        }
        // Keeps the first ten parsed processes in dumpsys order: 25 valid lines give 10, 3 give 3,
        // and none gives an empty list that fillCpuLoadUi ignores.
        cpuRateSubListed = pInfoListByCpuRate.subList(0, Math.min(10, pInfoListByCpuRate.size()));
    }

    public boolean getCpuRatesData() {
        FileReader fileReader = null;
        BufferedReader bReader = null;

        try {
            for (int i = 0; i < cpuInfoBeans.size(); i++) {
                CpuInfoBean cpuInfoBean = cpuInfoBeans.get(i);
                // The deque is created on a core's first sample after each rebuild of
                // cpuInfoBeans.
                if (null == cpuInfoBean.rateBeans) {
                    cpuInfoBean.rateBeans = new LinkedBlockingDeque<CpuRateBean>();
                }
                CpuRateBean cpuRateBean = new CpuRateBean();
                cpuRateBean.time = System.currentTimeMillis();
                // An offline core has no frequency file; it gets no sample, the cores after it do.
                if (!new File(cpuInfoBean.path).exists()) continue;
                // An I/O error on one core ends the whole round: that core and those after it get
                // no sample until the next round.
                fileReader = new FileReader(cpuInfoBean.path);
                bReader = new BufferedReader(fileReader);
                int freq = Integer.parseInt(bReader.readLine());
                // Each core's file is closed here; finally closes only the one a failure left open.
                bReader.close();
                // The raw number read is passed to formatFreq, and the bean's rate then becomes
                // the core's lastedFreq shown in the grid.
                cpuRateBean.formatFreq(freq);
                cpuInfoBean.lastedFreq = cpuRateBean.rate;
                // History is capped at 60 samples by dropping the oldest before adding; at one
                // read per 1000 ms that is about one minute per core.
                if (cpuInfoBean.rateBeans.size() >= 60) {
                    cpuInfoBean.rateBeans.remove();
                }
                cpuInfoBean.rateBeans.add(cpuRateBean);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (null != fileReader)
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (null != bReader)
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    //执行 dumpsys cpuinfo,返回含占用率的行
    public List<String> getAllProcessInfoFromCpuInfo() {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        Process command = null;

        List<String> processesInfoList = new ArrayList<String>();

        try {
            // If the command cannot start, an empty list is returned and the load list keeps its
            // old rows.
            command = Runtime.getRuntime()
                    .exec("dumpsys cpuinfo");
        } catch (IOException e1) {
            Log.e(TAG, "can't exec the cmd ", e1);
            return processesInfoList;
        }
        try {
            inputStreamReader = new InputStreamReader(command.getInputStream());
            reader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines with a percent sign are kept, and the summary line that mentions
                // iowait is left out; getCpuLoadData filters the rest.
                if (line.contains("%") && !line.contains("iowait")) {
                    processesInfoList.add(line);
                }
            }
        } catch (IOException e1) {
            // A read error keeps the lines read so far.
            Log.e(TAG, "io error when read stream", e1);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    Log.e(TAG, "close file stream error", e1);
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e1) {
                    Log.e(TAG, "close file stream error", e1);
                }
            }
            // The process is destroyed on each path once reading ends, after the streams are
            // closed.
            command.destroy();
        }
        return processesInfoList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked cell's core name, such as cpu2, is passed as the CPUNAME extra.
        CpuInfoBean cpuInfoBean = mChartAdapter.getItem(position);
        if (null != cpuInfoBean) {
            Intent intent = new Intent(mContext, CpuFreqHistroyActivity.class);
            intent.putExtra("CPUNAME", cpuInfoBean.name);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_switch_floatflame:
                // The label shows the next action: while the service runs it reads close in red,
                // otherwise open in black; the flag flips after the intent is sent.
                if (mSwitchFloatFlame) {
                    mTvFloatFlame.setText(getResources().getString(R.string.open) + getResources().getString(R.string.switch_cpuload_average));
                    mTvFloatFlame.setTextColor(getResources().getColor(R.color.main_black));
                    Intent intent = new Intent();
                    intent.setClassName("com.android.systemui", "com.android.systemui.LoadAverageService");
                    mContext.stopService(intent);
                } else {
                    mTvFloatFlame.setText(getResources().getString(R.string.close) + getResources().getString(R.string.switch_cpuload_average));
                    mTvFloatFlame.setTextColor(getResources().getColor(R.color.red));
                    mContext.startService(new Intent().setClassName("com.android.systemui", "com.android.systemui.LoadAverageService"));
                }
                mSwitchFloatFlame = !mSwitchFloatFlame;
                break;
            case R.id.tv_switch_list:
            case R.id.ll_switch_list:
                // Turning the list on schedules the first load read 3000 ms out; turning it off
                // drops the pending read, and a read already running still redraws once but its UI
                // step sees the flag off and ends the chain.
                if (!mSwitchList) {
                    if (null != mBackgroundHandler) {
                        mBackgroundHandler.sendEmptyMessageDelayed(MSG_GET_CPU_LOAD_DATA, 3000);
                    }
                } else {
                    if (null != mBackgroundHandler) {
                        mBackgroundHandler.removeMessages(MSG_GET_CPU_LOAD_DATA);
                    }
                }
                mSwitchList = !mSwitchList;
                updateSwitchView();
                break;
            case R.id.tv_switch_chart:
            case R.id.rl_switch_chart:
                // Same toggle for the chart with a 1000 ms delay; a frequency read already running
                // redraws once and then stops.
                if (!mSwitchChart) {
                    if (null != mBackgroundHandler) {
                        mBackgroundHandler.sendEmptyMessageDelayed(MSG_GET_CPU_RATES_DATA, 1000);
                    }
                } else {
                    if (null != mBackgroundHandler) {
                        mBackgroundHandler.removeMessages(MSG_GET_CPU_RATES_DATA);
                    }
                }
                mSwitchChart = !mSwitchChart;
                updateSwitchView();
                break;
            default:
                break;
        }
    }

    private void updateSwitchView() {
        // Each label names what a click does: an active switch shows click close in red, an
        // inactive one click open in black.
        if (mSwitchChart) {
            mTvSwitchChart.setText(getResources().getString(R.string.switch_cpu_chart) + getResources().getString(R.string.click_close));
            mTvSwitchChart.setTextColor(getResources().getColor(R.color.red));
        } else {
            mTvSwitchChart.setText(getResources().getString(R.string.switch_cpu_chart) + getResources().getString(R.string.click_open));
            mTvSwitchChart.setTextColor(getResources().getColor(R.color.main_black));
        }

        if (mSwitchList) {
            mTvSwitchList.setText(getResources().getString(R.string.switch_cpu_list) + getResources().getString(R.string.click_close));
            mTvSwitchList.setTextColor(getResources().getColor(R.color.red));
        } else {
            mTvSwitchList.setText(getResources().getString(R.string.switch_cpu_list) + getResources().getString(R.string.click_open));
            mTvSwitchList.setTextColor(getResources().getColor(R.color.main_black));
        }
    }
}
