/*
 * Generic adapter base that holds the item list and handles row reuse with ViewHolder, leaving
 * subclasses only the choice of layout per item and the binding in convert. updateData swaps in
 * new items and tells the attached list to redraw; getView then pairs each position with its item,
 * its layout and a holder.
 */
package com.xiaomi.systemdoctor.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.xiaomi.systemdoctor.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items of one type. Each row is inflated from the layout the subclass names for it and
 * filled by convert. A row is reused only for the same layout: its holder is kept in the tag keyed
 * by that layout id.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * What the adapter needs from the screen that shows it.
     */
    public interface Callback {
        Context getContext();
    }

    protected final Callback mCallback;
    /**
     * Owned by the adapter: updateData copies into it, so the caller's list can change later
     * without affecting the rows.
     */
    private final List<T> mDatas = new ArrayList<T>();

    public BaseListAdapter(Callback callback) {
        mCallback = callback;
    }

    /**
     * Replaces every row with the contents of data.
     */
    public void updateData(List<T> data) {
        // Must run on the UI thread, because notifyDataSetChanged makes the attached views
        // refresh.
        mDatas.clear();
        mDatas.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        int layoutId = getLayoutId(position, item);
        // A reused row built from another layout has no holder under this layout id, so a new row
        // is inflated; a row built from layout B offered for an item of layout A returns null for
        // tag A.
        ViewHolder vh = convertView == null ? null : (ViewHolder) convertView.getTag(layoutId);
        if (vh == null) {
            // Inflating with attachToRoot false applies the parent's layout params without adding
            // the row, which the list then adds itself.
            vh = new ViewHolder(LayoutInflater.from(mCallback.getContext()).inflate(layoutId, parent, false));
            vh.getConvertView().setTag(layoutId, vh);
        }
        convert(vh, item, position);
        return vh.getConvertView();
    }

    protected abstract void convert(ViewHolder vh, T item, int position);

    protected abstract int getLayoutId(int position, T item);
}
