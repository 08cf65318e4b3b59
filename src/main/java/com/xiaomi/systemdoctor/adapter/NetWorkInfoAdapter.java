/*
 * Lists per-app network records as rows of six text fields: app name, network policy,
 * connectivity, netmg, usage and iptables. The row layout is fixed at construction, either
 * list_net_status or one the caller passes in. updateData replaces the adapter's list and notifies
 * the list view. getView inflates or reuses a row, with its six TextViews cached in a ViewHolder
 * stored as the tag, and then writes the bean's fields into them.
 */
package com.xiaomi.systemdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.NetWorkInfoBean;

import java.util.ArrayList;

public class NetWorkInfoAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<NetWorkInfoBean> mAttrList;
	/**
	 * Any layout given here must contain all six ids that getView looks up, or findViewById
	 * returns null and the first setText on that view throws.
	 */
	private int resource;
	
	public NetWorkInfoAdapter(Context c){
		mContext = c;
		mAttrList = new ArrayList<NetWorkInfoBean>();
		resource =  R.layout.list_net_status;
	}
	
	/**
	 * Lets a caller show the same six fields in another layout, with the same id rule.
	 */
	public NetWorkInfoAdapter(Context c, int resource){
		mContext = c;
		mAttrList = new ArrayList<NetWorkInfoBean>();
		this.resource = resource;
	}
	
	/**
	 * Copies the element references into the adapter's own list and asks the attached view to
	 * query getCount and getView again.
	 */
	public void updateData(ArrayList data){
		mAttrList.clear();
		mAttrList.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAttrList.size();
	}

	@Override
	public NetWorkInfoBean getItem(int position) {
		return mAttrList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null root the inflater has no parent to build layout params from, so the
            // layout_ attributes on the resource's root element are not applied.
            convertView = LayoutInflater.from(mContext).inflate(resource, null,
                    false);
            holder.tv_AppName = (TextView) convertView.findViewById(R.id.tv_appname);
            holder.tv_NetPolicy = (TextView)convertView.findViewById(R.id.tv_netpolicy);
            holder.tv_Conn = (TextView) convertView.findViewById(R.id.tv_conn);
            holder.tv_Netmg = (TextView) convertView.findViewById(R.id.tv_netmg);
            holder.tv_Usage = (TextView)convertView.findViewById(R.id.tv_usage);
            holder.tv_Iptables = (TextView)convertView.findViewById(R.id.tv_iptables);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NetWorkInfoBean netWorkInfoBean = getItem(position);
        // Each field is written, empty or null ones too, so a recycled row keeps nothing of the
        // previous row. A null bean leaves the whole row as it was.
        if(netWorkInfoBean != null){
        	holder.tv_AppName.setText(netWorkInfoBean.appName);
        }
        
        if(netWorkInfoBean != null){
        	holder.tv_Conn.setText(netWorkInfoBean.connetivity);
        }
        
        if(netWorkInfoBean != null){
        	holder.tv_NetPolicy.setText(netWorkInfoBean.netPolicy);
        }
        
        if(netWorkInfoBean != null){
        	holder.tv_Netmg.setText(netWorkInfoBean.netmg);
        }
        
        if(netWorkInfoBean != null){
        	holder.tv_Usage.setText(netWorkInfoBean.usage);
        }
        
        if(netWorkInfoBean != null){
        	holder.tv_Iptables.setText(netWorkInfoBean.iptables);
        }
		return convertView;
	}
	
	class ViewHolder {
		public TextView tv_AppName;
		public TextView tv_NetPolicy;
		public TextView tv_Conn;
		public TextView tv_Netmg;
		public TextView tv_Usage;
		public TextView tv_Iptables;
	}
}
