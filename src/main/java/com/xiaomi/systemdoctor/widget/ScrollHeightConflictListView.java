/*
 * Makes a ListView or GridView inside a ScrollView show every item by fixing its layout height to
 * the measured total. It builds each item from the adapter, measures it and sums the heights, then
 * sets layout params so the outer ScrollView does the scrolling. Call it after the adapter is set
 * and again after the data changes, because the height is computed once per call.
 */
package com.xiaomi.systemdoctor.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list or grid inside a ScrollView only shows its first row. These helpers measure every row the
 * adapter gives and set the view's height to the sum, so the whole list shows.
 */
public class ScrollHeightConflictListView {

    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // With no adapter the height is left as it is.
        if (adapter == null) {
            return;
        }
        // Rows are measured at the width the list has, so a row whose text wraps there is counted at
        // its full height. Before its first layout that is the screen's, and the rows are measured
        // again once the list has its own.
        int width = listView.getWidth();
        // The listener is added only in this branch, so the reposted call, which sees a real
        // width, does not register another one.
        if (width == 0) {
            width = listView.getResources().getDisplayMetrics().widthPixels;
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() > 0) {
                        v.removeOnLayoutChangeListener(this);
                        // After this layout pass, which would drop a layout asked for during it.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                setListViewHeightBasedOnChildren(listView);
                            }
                        });
                    }
                }
            });
        }
        // The width excludes horizontal padding and is clamped at 0, so padding wider than the
        // view gives a zero width instead of a negative spec.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, width - listView.getPaddingLeft() - listView.getPaddingRight()), View.MeasureSpec.EXACTLY);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for every item, so the cost
            // grows with getCount.
            totalHeight += measureHeight(adapter.getView(i, null, listView), widthSpec);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n − 1 dividers: three rows of 100 px with a 2 px divider give 304. An empty
        // adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Each row is as tall as its tallest cell; rows are separated by the vertical spacing.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // getNumColumns returns AUTO_FIT (−1) before the grid's first layout, and the clamp treats
        // that as a single column.
        int columns = Math.max(1, gridView.getNumColumns());
        int count = adapter.getCount();
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int rows = (count + columns - 1) / columns;
        int totalHeight = 0;
        for (int row = 0; row < rows; row++) {
            int rowHeight = 0;
            // The last row may be short: with 7 items and 3 columns, row 2 covers index 6 alone.
            for (int i = row * columns; i < Math.min(count, (row + 1) * columns); i++) {
                // Cells are measured at an unspecified width, so each takes its natural width, not
                // the column's.
                rowHeight = Math.max(rowHeight, measureHeight(adapter.getView(i, null, gridView),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)));
            }
            totalHeight += rowHeight;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Spacing counts only between rows: 3 rows give 2 gaps.
        params.height = totalHeight + gridView.getVerticalSpacing() * Math.max(0, rows - 1);
        gridView.setLayoutParams(params);
    }

    /**
     * A row whose layout gives a fixed height is measured at that height, any other row at its
     * natural height for the given width.
     */
    private static int measureHeight(View item, int widthSpec) {
        ViewGroup.LayoutParams lp = item.getLayoutParams();
        // Only a positive lp.height is a fixed size; MATCH_PARENT and WRAP_CONTENT are negative
        // and fall to UNSPECIFIED.
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        item.measure(widthSpec, heightSpec);
        return item.getMeasuredHeight();
    }
}
