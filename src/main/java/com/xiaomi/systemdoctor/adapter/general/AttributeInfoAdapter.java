/*
 * Shows a list of name/value rows built from AttributeInfoBean entries, one row layout per item,
 * inflated from the resource chosen at construction. Callers replace the whole list through
 * updateData. That method copies the entries into the adapter's own list and asks the view to
 * redraw. getCount, getItem and getView then all read that list, and rows are reused through a
 * holder kept in each view's tag.
 */
package com.xiaomi.systemdoctor.adapter.general;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;

import java.util.ArrayList;

public class AttributeInfoAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Layout used for every row. The one-argument constructor picks item_thermal_list, and any
     * layout given must contain tv_name and tv_value.
     */
    private int resource;
    private ArrayList<AttributeInfoBean> mAttrList = new ArrayList<>();

    public AttributeInfoAdapter(Context context) {
        mContext = context;
        resource = R.layout.item_thermal_list;
    }

    public AttributeInfoAdapter(Context context, int resource) {
        mContext = context;
        this.resource = resource;
    }

    @SuppressWarnings("unchecked")
    public void updateData(ArrayList attrList) {
        mAttrList.clear();
        mAttrList.addAll(attrList);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // With no recycled row, a new one is inflated with attachToRoot false so the list adds it
        // itself, and the holder caches both TextViews so reuse skips findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(resource, parent, false);
            viewHolder.tv_Name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_Value = (TextView) convertView.findViewById(R.id.tv_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AttributeInfoBean attrInfoBean = getItem(position);

        // An empty or null name or value is written too, so a recycled row keeps nothing of the
        // previous row.
        if (attrInfoBean != null) {
            viewHolder.tv_Name.setText(attrInfoBean.attributeName);
        }

        if (attrInfoBean != null) {
            viewHolder.tv_Value.setText(attrInfoBean.attributeValue);
        }
        // A textColor of 0 means "not set" and falls back to main_black. The colour is set on
        // every call because a recycled row may still carry the previous item's colour.
        if (attrInfoBean != null && attrInfoBean.textColor != 0) {
            viewHolder.tv_Name.setTextColor(attrInfoBean.textColor);
        } else {
            viewHolder.tv_Name.setTextColor(mContext.getResources().getColor(R.color.main_black));
        }
        return convertView;
    }

    class ViewHolder {
        public TextView tv_Name;
        public TextView tv_Value;
    }
}
