/*
 * Draws a bar chart of battery temperature history, one bar per record, laid out right to left,
 * with a labelled grid and a caption on the last record's bar. setStats copies a deque of records
 * into mHistoryItemList and records the first and last timestamps. onDraw first runs layoutView,
 * which computes the margins and line width and draws the bars. It then runs drawCoordinateChart,
 * which depends on the mLevelTop, mLevelLeft, mLevelBottom and mLineWidth values that layoutView
 * has just set, so the two calls must stay in that order.
 */
package com.xiaomi.systemdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.BatteryTempBean;
import com.xiaomi.systemdoctor.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class BatteryTempChart extends View {
    static final String TAG = "BatteryTempChart";

    final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint mTextBottomPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    int mNumHist;
    long mHistStart;
    long mHistEnd;

    final Path mBatGoodPath = new Path();

    int mLineWidth;
    int mThinLineWidth;

    int mLevelLeft;
    int mLevelTop, mLevelBottom;

    List<BatteryTempBean> mHistoryItemList = new ArrayList<>();

    public BatteryTempChart(Context context) {
        this(context, null);
    }

    public BatteryTempChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTextPaint.density = getResources().getDisplayMetrics().density;
        float textSize = context.getResources().getDimension(R.dimen.battery_history_textsize_small);
        mTextPaint.setTextSize(textSize);
    }

    public void setStats(LinkedBlockingDeque<BatteryTempBean> historyItemList) {
        // A null or empty deque is ignored, so the previous records stay on the chart.
        if (historyItemList != null && !historyItemList.isEmpty()) {
            mHistoryItemList.clear();
            mHistoryItemList.addAll(historyItemList);
            mNumHist = historyItemList.size();
            mHistStart = mHistoryItemList.get(0).time;
            mHistEnd = mHistoryItemList.get(historyItemList.size()-1).time;
            // Keeps the end strictly after the start, so the span end minus start is at least 1. A
            // single record, or equal timestamps, gives end = start + 1.
            if (mHistEnd <= mHistStart) {
                mHistEnd = mHistStart + 1;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    void layoutView(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        mThinLineWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        mTextPaint.setStrokeWidth(mThinLineWidth);

        // Text height comes from the font metrics, and half of it, at least 1, becomes the margin
        // unit used around the plot.
        int textHeight = (int)mTextPaint.descent() - (int)mTextPaint.ascent();
        mLineWidth = textHeight /2;
        if (mLineWidth <= 0) mLineWidth = 1;

        this.mLevelTop = mLineWidth;
		
		// The left margin is wide enough for the widest axis label, "100", plus one margin unit.
		this.mLevelLeft = (int)mTextPaint.measureText(String.valueOf(100)) + mLineWidth;

        mBatGoodPath.reset();
        long timeDuring = mHistStart;
        // This works out to h, so the bottom axis sits on the view's bottom edge.
        mLevelBottom = mLevelTop  + h - mLevelTop;
        Paint labelPaint = new Paint();
        labelPaint.setTextSize(20);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(getResources().getColor(R.color.black));
        for (int i=0; i < mHistoryItemList.size(); i++) {
            BatteryTempBean rec = mHistoryItemList.get(i);
            int batteryTemp = rec.batteryTemperature;
            // The width right of the margin is split into 60 slots. For example, w = 660 and
            // mLevelLeft = 60 give 10 px per bar, and bar i starts (i+1)*10 px left of the right edge.
            long passLength = (i+1) * (w-mLevelLeft) / 60;
            long passUnit =(w-mLevelLeft) / 60;
            int startx = (int) (w - passLength);
            int y, top;
            // Maps a temperature of 0 to 100 onto h down to mLevelTop + 1 with integer division.
            // With h = 400 and mLevelTop = 20, a temperature of 50 gives 400 - 50*379/100 = 400 -
            // 189 = 211.
            y = mLevelTop + h- mLevelTop
                    - (batteryTemp*((h- mLevelTop)-1))/100;
            Paint barPaint = new Paint();
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setColor(getResources().getColor(R.color.pc_power_center_battery_good));
            // Record 0 is the rightmost bar, so the last record is the leftmost. Only it gets the
            // centred caption, 30 px up and left, clamped to mLevelLeft when it would cross the
            // margin.
            if (i == mHistoryItemList.size() - 1) {
                if (startx - 30 < mLevelLeft) {
                    canvas.drawText("当前" + (int) rec.batteryTemperature + "\u2103", mLevelLeft, y - 30, labelPaint);
                } else {
                    canvas.drawText("当前" + (int) rec.batteryTemperature + "\u2103", startx - 30, y - 30, labelPaint);
                }
            }

            top = y;
            // Each bar is one slot wide and is filled from its temperature height down to the
            // view's bottom.
            canvas.drawRect(startx, top, startx + passUnit, h, barPaint);
        }

    }


    void drawCoordinateChart(Canvas canvas) {
        int width = getWidth();
        int startY = mLevelTop;
        int startX = mLevelLeft;

        int endX = width;

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.pc_power_center_text));
        canvas.drawLine(startX, startY, endX, startY, textPaint);
        canvas.drawLine(startX, mLevelBottom, endX, mLevelBottom, textPaint);

        Path dashLinePath = new Path();
        // The plot height is split into five bands. With mLevelTop = 20 and mLevelBottom = 400,
        // each band is 76 px, so the grid rows fall at 20, 96, 172, 248, 324 and 400, labelled 100
        // down to 0.
        int average = (mLevelBottom - startY)/5;
        for(int line=0;line<=5;line++)
        {
            int x = 0;
            int y = startY + average*line;

            canvas.save();
            final Paint.Align align = mTextPaint.getTextAlign();
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            // Shifts the origin so that right-aligned text drawn at x = 0 ends one margin unit
            // left of the plot. The save/restore pair undoes the shift for later drawing.
            canvas.translate(mLevelLeft - mLineWidth, 0);

            // Adding half a margin unit to the baseline drops the label so it sits roughly centred
            // on its grid row.
            canvas.drawText(Utils.getNumberString( 100 - line * 20), x, y + mLineWidth / 2, mTextPaint);
            canvas.restore();
            mTextPaint.setTextAlign(align);
            // Row 0 gets no dashed line because the solid top line already covers it.
            if(line != 0)
            {
                dashLinePath.moveTo(startX, y);
                dashLinePath.lineTo(endX, y);
                if(line == 5)
                {
                    for(int i=0;i<3;i++)
                    {
                        final Paint.Align alignbottom = mTextBottomPaint.getTextAlign();
                        mTextBottomPaint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(Utils.getNumberString(60 - i*20), x + mLineWidth/2, y, mTextBottomPaint);
                        mTextBottomPaint.setTextAlign(alignbottom);
                    }
                }
            }
        }
        Paint dashLinePaint = new Paint();
        dashLinePaint.setColor(getResources().getColor(R.color.pc_power_center_text));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        // Dashes are 3 px on and 3 px off, and every row is drawn through a single path in one
        // call.
        float[] DASH = {3, 3};
        PathEffect dashPathEffect = new DashPathEffect(DASH,0);
        dashLinePaint.setPathEffect(dashPathEffect);
        canvas.drawPath(dashLinePath,dashLinePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutView(canvas);
        // Resets the alignment so drawCoordinateChart saves and restores a known LEFT value around
        // its right-aligned labels.
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        drawCoordinateChart(canvas);
    }
}
