/*
 * Shows a list of attribute rows, each with an optional title line and an optional name/value
 * pair. updateData replaces the whole list and notifies the list view, which then calls getView
 * per position. getView reuses recycled rows through a ViewHolder held in the row's tag. It resets
 * every view's visibility, text and title color from the bean, so a recycled row shows nothing
 * left over from the row it showed before.
 */
package com.xiaomi.systemdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.util.TextUtils;

import java.util.ArrayList;

public class DiagnosisAttributeInfoAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<AttributeInfoBean> mAttrList;

	public DiagnosisAttributeInfoAdapter(Context c){
		mContext = c;
		mAttrList = new ArrayList<AttributeInfoBean>();
	}
	
	/**
	 * Copies the element references into the adapter's own list, so later edits to the caller's
	 * list do not show until the next call.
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
	public AttributeInfoBean getItem(int position) {
		return mAttrList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever updateData reorders or removes
		// items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    ViewHolder holder = null;
        // The four child views are looked up once per inflated row and kept in the holder; later
        // rows reuse them through getTag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_diagnosis_list, parent,
                    false);
            holder.tv_Name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.ll_attr_group = (LinearLayout)convertView.findViewById(R.id.ll_attr_group);
            holder.tv_Title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_Value = (TextView) convertView.findViewById(R.id.tv_value);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AttributeInfoBean bean = getItem(position);
        
        // A null bean leaves a recycled row showing whatever it last held.
        if(bean != null){
            // Visibility is set in both branches, because a recycled row may arrive with its title
            // hidden.
            if(!TextUtils.isEmpty(bean.attributeTitle)){
                holder.tv_Title.setText(bean.attributeTitle);
                holder.tv_Title.setVisibility(View.VISIBLE);
            }else{
                holder.tv_Title.setVisibility(View.GONE);
            }
            
            // The name/value group is hidden only when both strings are empty. If just one is
            // empty, its TextView is cleared.
            if(TextUtils.isEmpty(bean.attributeName) && TextUtils.isEmpty(bean.attributeValue)){
                holder.ll_attr_group.setVisibility(View.GONE);
            }else{
                holder.ll_attr_group.setVisibility(View.VISIBLE);
                holder.tv_Name.setText(bean.attributeName);
                holder.tv_Value.setText(bean.attributeValue);
            }
            
            // Zero counts as no color and falls back to main_black, so fully transparent (ARGB 0)
            // cannot be chosen. A value such as 0xFFFF0000 is applied as is. Setting the color in
            // both branches keeps a recycled row from keeping the last row's color.
            if(bean.textColor != 0){
                holder.tv_Title.setTextColor(bean.textColor);
            }else{
                holder.tv_Title.setTextColor(mContext.getResources().getColor(R.color.main_black));
            }
        }
		return convertView;
	}
	
	class ViewHolder {
		public TextView tv_Name;
		public LinearLayout ll_attr_group;
		public TextView tv_Title;
		public TextView tv_Value;
	}
}
