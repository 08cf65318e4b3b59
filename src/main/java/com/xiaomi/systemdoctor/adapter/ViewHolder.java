/*
 * Helper for one list row. BaseListAdapter creates one for each inflated row and stores it in the
 * row's tag, and convert code sets texts and images by child id through it.
 */
package com.xiaomi.systemdoctor.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Wraps one list row and keeps each child found by id, so a rebind does no findViewById.
 */
public class ViewHolder {
    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<View>();

    public ViewHolder(View convertView) {
        mConvertView = convertView;
    }

    public Context getContext() {
        return mConvertView.getContext();
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * The first lookup of an id searches the row with findViewById and caches the result, so later
     * calls are a SparseArray lookup. An id that is not found caches null and is searched again on
     * the next call.
     */
    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    /**
     * Throws ClassCastException when the id names a view that is not a TextView, and
     * NullPointerException when no view has that id.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setImage(int viewId, Drawable drawable) {
        ((ImageView) getView(viewId)).setImageDrawable(drawable);
    }
}
