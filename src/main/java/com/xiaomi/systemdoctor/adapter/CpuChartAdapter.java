/*
 * Feeds a list view with one CPU-rate chart per CpuInfoBean. updateData replaces the adapter's
 * whole list and notifies observers, which makes the list call getCount and getView again. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag, hands the bean to that row's
 * chart and asks it to redraw.
 */
package com.xiaomi.systemdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.CpuInfoBean;
import com.xiaomi.systemdoctor.widget.CpuRateChart;

import java.util.ArrayList;

public class CpuChartAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<CpuInfoBean> mCpuInfoBeans;

    public CpuChartAdapter(Context c) {
        mContext = c;
        mCpuInfoBeans = new ArrayList<CpuInfoBean>();
    }

    /**
     * Clears first, then copies the references from data, so later changes to the caller's list do
     * not reach the adapter until the next call.
     */
    public void updateData(ArrayList data) {
        mCpuInfoBeans.clear();
        mCpuInfoBeans.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCpuInfoBeans.size();
    }

    @Override
    public CpuInfoBean getItem(int position) {
        return mCpuInfoBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across calls to updateData.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated with the parent only for layout params (not attached) and its
        // chart is cached in the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cpu_chart, parent,
                    false);
            holder.chart_cpu = (CpuRateChart) convertView.findViewById(R.id.cpu_rate_chart);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CpuInfoBean entry = getItem(position);

        if (entry != null) {
            holder.chart_cpu.updateData(entry);
            holder.chart_cpu.invalidate();
        }

        return convertView;
    }

    class ViewHolder {
        public CpuRateChart chart_cpu;
    }

}
