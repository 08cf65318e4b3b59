/*
 * List adapter for a simple drop-down menu. Each row is the platform's one-line text layout
 * showing one string from the list given to the constructor.
 */
package com.xiaomi.systemdoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a drop-down menu, one text per row. The adapter keeps its own copy of the items.
 */
public class CommPopAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Filled by copying in the constructor, so later changes to the caller's list do not reach the
     * adapter; no method here changes it afterwards.
     */
    private List<String> mItems = new ArrayList<>();

    public CommPopAdapter(Context context, List<String> items) {
        mContext = context;
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the items have no ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no row is offered for reuse; the root of simple_list_item_1 is
            // the TextView itself, which the cast below relies on.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(mItems.get(position));
        return convertView;
    }
}
