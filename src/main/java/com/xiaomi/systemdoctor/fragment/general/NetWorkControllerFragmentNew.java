/*
 * Shows per-app network state in four categories, which the user picks from a drop-down list.
 * onCreate sets two system properties so that init starts the mcd_init service with a get_iptables
 * command naming FILEPATH. Each time the page becomes visible, message 1 on the background handler
 * runs makeData, which rebuilds four lists of app names from NetWorkInfoHelper; the last of them
 * is read from FILEPATH. Picking a drop-down entry hands the matching list to the main list's
 * adapter, and the header row or check box shows or hides the drop-down.
 */
package com.xiaomi.systemdoctor.fragment.general;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.CommPopAdapter;
import com.xiaomi.systemdoctor.adapter.general.AttributeInfoAdapter;
import com.xiaomi.systemdoctor.analysis.MiStatsWrapper;
import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.util.SystemPropertiesReflect;
import com.xiaomi.systemdoctor.util.concurrent.NetWorkInfoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered as the click listener of both the check box and the header row, and as the check
 * box's checked-change listener.
 */
public class NetWorkControllerFragmentNew extends BaseFragment implements AdapterView.OnItemClickListener, CheckBox.OnCheckedChangeListener {

    private final static String TAG = NetWorkControllerFragmentNew.class.getSimpleName();
    /**
     * The same path goes into the command set in onCreate and into getIpTableInfo in makeData, so
     * changing it here changes both.
     */
    private static final String FILEPATH = "/data/data/com.xiaomi.systemdoctor/iptables.log";

    private ListView mLvNetWork;

    private Context mContext;

    private CheckBox mCheckBoxType;
    private LinearLayout mLlFilterTitle;
    private LinearLayout mLlFilterList;
    private ListView mLvFilterList;

    private CommPopAdapter commPopAdapter;
    private AttributeInfoAdapter attributeInfoAdapter;
    /**
     * Filled by makeData and shown on demand; drop-down positions 0 to 3 select connetivityList,
     * netPolicyList, netstatsList and networkManagementList in that order.
     */
    ArrayList<AttributeInfoBean> connetivityList = new ArrayList<>();
    ArrayList<AttributeInfoBean> netPolicyList = new ArrayList<>();
    ArrayList<AttributeInfoBean> netstatsList = new ArrayList<>();
    ArrayList<AttributeInfoBean> networkManagementList = new ArrayList<>();

    /**
     * Drop-down labels, in the order the item listener's index chain expects; reordering them
     * needs the same change there.
     */
    List<String> itemTexts = new ArrayList<>();

    private NetWorkInfoHelper netWorkInfoHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper and the adapters get the application context, not the fragment's activity.
        mContext = getContext().getApplicationContext();
        netWorkInfoHelper = new NetWorkInfoHelper(mContext);

        // The extra params are set before ctl.start, so the command is in place when init starts
        // mcd_init; this runs once per fragment creation, not once per load.
        SystemPropertiesReflect.set("mcd.extra.params", "sudebug get_iptables " + FILEPATH);
        SystemPropertiesReflect.set("ctl.start", "mcd_init");
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.network_table_show, container, false);

        mLvNetWork = view.findViewById(R.id.lv_network);

        mCheckBoxType = view.findViewById(R.id.cb_type);
        // Clicks on the check box and on the header row both reach onClick, which toggles the
        // drop-down.
        mCheckBoxType.setOnClickListener(this);
        mLlFilterTitle = view.findViewById(R.id.ll_type_tab);
        mLlFilterTitle.setOnClickListener(this);
        mLlFilterList = view.findViewById(R.id.ll_filter_list);
        mLvFilterList = view.findViewById(R.id.lv_pop);
        attributeInfoAdapter = new AttributeInfoAdapter(mContext, R.layout.item_cpu_list);
        mLvNetWork.setAdapter(attributeInfoAdapter);
        mCheckBoxType.setOnCheckedChangeListener(this);
        // itemTexts is a field that outlives the view, so it is cleared first; without this, a
        // recreated view would append a second set of four labels.
        itemTexts.clear();
        itemTexts.add(getResources().getString(R.string.connectivityservice_state));
        itemTexts.add(getResources().getString(R.string.netpolicy_state));
        itemTexts.add(getResources().getString(R.string.netstats_state));
        itemTexts.add(getResources().getString(R.string.network_management_state));

        commPopAdapter = new CommPopAdapter(mContext, itemTexts);
        mLvFilterList.setAdapter(commPopAdapter);
        mLvFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position maps to a list by index: 0 connectivity, 1 netPolicy, 2 netstats, 3
                // network management. An empty list leaves the adapter showing its previous rows,
                // although the check box text already names the new category. In this class the
                // four lists reach the adapter only here.
                String s = (String) commPopAdapter.getItem(i);
                if (s != null) {
                    mCheckBoxType.setText(s);
                    mLlFilterList.setVisibility(View.GONE);

                    if(i == 0){
                        if(!connetivityList.isEmpty()){
                            attributeInfoAdapter.updateData(connetivityList);
                        }
                    }else if(i == 1){
                        if(!netPolicyList.isEmpty()){
                            attributeInfoAdapter.updateData(netPolicyList);
                        }
                    }else if(i == 2){
                        if(!netstatsList.isEmpty()){
                            attributeInfoAdapter.updateData(netstatsList);
                        }
                    }else if(i == 3){
                        if(!networkManagementList.isEmpty()){
                            attributeInfoAdapter.updateData(networkManagementList);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ll_type_tab:
            case R.id.cb_type:
                // Toggles the drop-down; picking an item also hides it.
                if (mLlFilterList.getVisibility() == View.VISIBLE) {
                    mLlFilterList.setVisibility(View.GONE);
                } else {
                    mLlFilterList.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mBackgroundHandler != null) {
            // Removing message 1 before sending keeps at most one load queued. Hiding the page
            // cancels a queued load but not one already running, and nothing is sent while
            // mBackgroundHandler is null.
            mBackgroundHandler.removeMessages(1);
            if (isVisibleToUser) {
                mBackgroundHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page record begun in onResume under diagnostic_network, then drops any queued
        // load.
        MiStatsWrapper.recordPageEnd();
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeMessages(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatsWrapper.recordPageStart(getContext(), "diagnostic_network");
    }

    /**
     * Runs on the background handler through doInBackground. Each of the four blocks asks
     * NetWorkInfoHelper for raw info, turns it into app names and wraps each name in an
     * AttributeInfoBean that has only attributeName set.
     */
    public ArrayList<Map<String, String>> makeData() {
        ArrayList<Map<String, String>> data = new ArrayList<>();

        // drop results of an earlier run so entries are not duplicated
        connetivityList.clear();
        netPolicyList.clear();
        netstatsList.clear();
        networkManagementList.clear();

        //connectivityservice信息
        ArrayList<String> connectivityAppNames = netWorkInfoHelper.getAppNames(mContext, netWorkInfoHelper.getNetPolicyInfo());

        // connetivityList takes its names from getAppNames applied to getNetPolicyInfo.
        for (int i = 0; i < connectivityAppNames.size(); i++) {
            AttributeInfoBean attributeInfoBean = new AttributeInfoBean();
            attributeInfoBean.attributeName = connectivityAppNames.get(i);
            connetivityList.add(attributeInfoBean);
        }
        Log.i("networkNetPolicy", "arrayList1:" + connetivityList.size());



        //netPolicy信息
        ArrayList<String> netPolicyAppNames = netWorkInfoHelper.getNetManagementAppNames(mContext, netWorkInfoHelper.getNetManagementInfo());

        // netPolicyList takes its names from getNetManagementAppNames applied to
        // getNetManagementInfo.
        for (int i = 0; i < netPolicyAppNames.size(); i++) {
            AttributeInfoBean attributeInfoBean = new AttributeInfoBean();
            attributeInfoBean.attributeName = netPolicyAppNames.get(i);
            netPolicyList.add(attributeInfoBean);
        }


        //netstats信息
        ArrayList<String> netstatsAppNames = netWorkInfoHelper.getUsageStatsAppNames(mContext, netWorkInfoHelper.getUsageStatsInfo());

        for (int i = 0; i < netstatsAppNames.size(); i++) {
            AttributeInfoBean attributeInfoBean = new AttributeInfoBean();
            attributeInfoBean.attributeName = netstatsAppNames.get(i);
            netstatsList.add(attributeInfoBean);
        }


        //Network_Management信息
        ArrayList<String> networkManagementAppNames = netWorkInfoHelper.getIptablesAppNames(mContext, netWorkInfoHelper.getIpTableInfo(FILEPATH));

        // Parsed by getIpTableInfo from the file at FILEPATH, the path handed to mcd_init in
        // onCreate; no step here waits for that service.
        for (int i = 0; i < networkManagementAppNames.size(); i++) {
            AttributeInfoBean attributeInfoBean = new AttributeInfoBean();
            attributeInfoBean.attributeName = networkManagementAppNames.get(i);
            networkManagementList.add(attributeInfoBean);
        }

        // Always the empty list created at the top, and doInBackground ignores it; the results
        // live in the four field lists.
        return data;
    }

    @Override
    public void doInBackground(Message msg) {
        super.doInBackground(msg);
        switch (msg.what) {
            case 1:
                // Any exception drops this load, and is logged. The UI message is sent only when
                // makeData returns normally.
                try {
                    makeData();
                    mUiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                    Log.e(TAG, "loading the network state failed", e);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void doInMainThread(Message msg) {
        switch (msg.what) {
            // Arrives after each load that returns normally but does nothing; rows change only
            // when a drop-down item is picked.
            case 1:

                break;

            default:
                break;
        }
    }

    /**
     * Sets the header text from itemTexts by position and hides the drop-down; a position outside
     * 0 to 3 makes get throw IndexOutOfBoundsException.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mCheckBoxType.setText(itemTexts.get(position));
        Log.i("yjyjyj", "点击了" + position);
        mLlFilterList.setVisibility(View.GONE);

    }


    /**
     * Checked-state changes are ignored; the check box acts only through onClick.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
