/*
 * Plots battery level over time as a line against a 0 to 100 axis, with dashed gridlines every 20.
 * setStats stores a copy of the history and its time span. Every onDraw calls layoutView, which
 * recomputes the geometry from the current size and rebuilds three paths, one per level band.
 * drawCoordinateChart then draws the axis labels, gridlines and band paths. In RTL, time runs
 * right to left and the labels sit on the right.
 */
package com.xiaomi.systemdoctor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.HistoryData;
import com.xiaomi.systemdoctor.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BatteryLevelChart extends View {	
	static final String TAG = "BatteryLevelChart";
	
	/**
	 * Levels of 14 or lower go to the critical path, 15 to 29 go to the warn path, and anything
	 * above goes to the good path.
	 */
	static final int BATTERY_CRITICAL = 14;
	static final int BATTERY_WARN = 29;
	
	final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	final Path mBatGoodPath = new Path();
	final Path mBatWarnPath = new Path();
	final Path mBatCriticalPath = new Path();

	List<HistoryData> mHistoryItemList = new ArrayList<HistoryData>();
	
	/**
	 * Times of the first and last records, used to scale time to x.
	 */
	long mHistStart;
	long mHistEnd;
	int mNumHist;
	
	/**
	 * Plot area in pixels. mLevelLeft reserves room for the widest axis label, "100", plus a gap.
	 */
	int mLevelTop;
	int mLevelBottom;
	int mLevelLeft;

	int mThinLineWidth;
	int mLineWidth;
	
    
    public BatteryLevelChart(Context context) {
        this(context, null);
    }
    
    public BatteryLevelChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mTextPaint.density = getResources().getDisplayMetrics().density;
        float textSize = context.getResources().getDimension(R.dimen.battery_history_textsize_small);
        mTextPaint.setTextSize(textSize);
       
    }
    
    /**
     * An empty list returns early and keeps the previous data. The span comes from the first and
     * last items in list order.
     */
    public void setStats(List<HistoryData> list) {
    	if (list.isEmpty()) {
    		return;
    	}
    	
    	mHistoryItemList.clear();
    	mHistoryItemList.addAll(list);
    	
    	mNumHist = list.size();
    	mHistStart = list.get(0).getTime();
    	mHistEnd = list.get(list.size()-1).getTime();
    	
    	// A span of at least 1 keeps layoutView's division by timeChange away from zero.
    	if (mHistEnd <= mHistStart) {    		
    		// make sure these aren't pathologically all zero!
    		mHistEnd = mHistStart + 1;
    	}
    }

    /**
     * Extends the open path horizontally to (w, h) when a path is open and x, the last point's x,
     * is valid (not -1). In LTR this only happens when that point lies left of w, and in RTL only
     * when it lies right of w.
     */
    void finishPaths(int w, int h, int x, Path lastLinePath) {
        // if we don't have an active start and we do have an active last point,
        // then lets draw a final line to the last x position
        if (lastLinePath != null && x >= 0) {
            if (isLayoutRtl()) {
                if (x > w) {
                    lastLinePath.lineTo(w, h);
                }
            } else {
                if (x < w) {
                    lastLinePath.lineTo(w, h);
                }
            }
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);        
    }

    /**
     * Runs on every draw, so the paths always match the current size.
     */
    void layoutView() {
    	final int w = getWidth();
        final int h = getHeight();
        final int textHeight;
        final long timeStart;
        final long timeChange;
        final int levelh;

        mThinLineWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        mTextPaint.setStrokeWidth(mThinLineWidth);
        textHeight = (int) mTextPaint.descent() - (int) mTextPaint.ascent();
        mLineWidth = textHeight/2;
        if (mLineWidth <= 0) {
            mLineWidth = 1;
        }
        
        mLevelTop = mLineWidth;
        mLevelLeft = (int) mTextPaint.measureText(String.valueOf(100)) + mLineWidth;

        mBatGoodPath.reset();
        mBatWarnPath.reset();
        mBatCriticalPath.reset();
        
        timeStart = mHistStart;
        timeChange = mHistEnd-mHistStart;
        // levelh is measured from mLevelTop, so mLevelBottom ends up equal to the view height.
        levelh = h - mLevelTop;
        mLevelBottom = mLevelTop + levelh;
        int x = 0;
        
        int lastX = -1;
        int lastY = -1;
        Path curLevelPath = null;
        Path lastLinePath = null;
        
        for (HistoryData rec : mHistoryItemList) {
        	if (rec.isDeltaData()) {        		
        		int level = rec.batteryLevel;
                if (isLayoutRtl()) {
                    // RTL mirrors the LTR mapping. With w 1000, mLevelLeft 55, a span of 3600000
                    // and a record at 1800000, LTR gives 55 + 472 = 527 and RTL gives 1000 - 472 -
                    // 55 = 473.
                    x = w- ((int)((rec.getTime() - timeStart) * (w - mLevelLeft) / timeChange))
                     - mLevelLeft;
                } else {
                    x = mLevelLeft + ((int)((rec.getTime() - timeStart) * (w - mLevelLeft) / timeChange));
                }
                
                // With mLevelTop 15 and levelh 300, level 0 maps to y 315 (the bottom) and level
                // 100 maps to y 16.
                final int y = mLevelTop + levelh - (level*(levelh-1)/100);
                
                // A point is added only when both x and y differ from the last added point.
                if (lastX != x && lastY != y) {
                	if (level <= BATTERY_CRITICAL) {
                		curLevelPath = mBatCriticalPath;
                        } else if (level <= BATTERY_WARN) {
                            curLevelPath = mBatWarnPath;
                        } else {
                            curLevelPath = mBatGoodPath;
                        }
                		
                        // When the band changes, the previous band's path is drawn to the new
                        // point so the line stays continuous across colors, and the new band's
                        // path starts at that point.
                        if (curLevelPath != lastLinePath) {
                            if (lastLinePath != null) {
                                lastLinePath.lineTo(x, y);
                            }
                            curLevelPath.moveTo(x, y);
                            lastLinePath = curLevelPath;
                        } else {
                            curLevelPath.lineTo(x, y);
                        }
                		
                		lastX = x;
                        lastY = y;                		
                }
        	}else if (!rec.isOverflow()) {
        		finishPaths(x + 1, lastY, lastX, lastLinePath);
        		lastLinePath = null;
        		lastX = -1;
        		lastY = -1;
        	}
        }
        
        // After the loop, the last open segment is carried to the plot edge: w in LTR, 0 in RTL.
        finishPaths(isLayoutRtl()?0:w, lastY, lastX, lastLinePath);
    }
    
    void drawCoordinateChart(Canvas canvas) {
    	final int w = getWidth();
    	final int startY = mLevelTop;   
        final int startX = isLayoutRtl()? 0 : mLevelLeft;
        final int endX = w - (isLayoutRtl()?mLevelLeft:0);
    	
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.pc_power_center_text));
        
        // Draw solid lines at the top and bottom levels.
        canvas.drawLine(startX, startY, endX, startY, textPaint);
        canvas.drawLine(startX, mLevelBottom, endX, mLevelBottom, textPaint);
        
        // Draw dash lines between lines
        Path path = new Path();
        // Five equal steps from top to bottom. A 300-pixel plot gives 60-pixel steps, with labels
        // 100 to 20 at y 15, 75, 135, 195 and 255. No label is drawn for 0.
        int height = ((mLevelBottom-startY)/5);
        for(int i=0; i<5; i++) {
        	int x = 0;
        	if (isLayoutRtl()) {
        		x = w - mLevelLeft;
        	}
        	
        	int y = startY + (height*i);
        	
        	// save/restore undoes the translate, which right-aligns each label to end mLineWidth
        	// before the plot. Restoring the alignment keeps onDraw's choice.
        	canvas.save();
        	Paint.Align align = mTextPaint.getTextAlign();
        	mTextPaint.setTextAlign(Paint.Align.RIGHT);
        	canvas.translate(mLevelLeft - mLineWidth, 0);
        	canvas.drawText(Utils.getNumberString(100 - 20*i), x, y + (mLineWidth/2), mTextPaint);
        	canvas.restore();
        	mTextPaint.setTextAlign(align);
        	// Row 0 is already the solid top line, so it gets no dashed line.
        	if (i != 0) {
        		path.moveTo(startX, y);
                path.lineTo(endX, y);        		
        	}
        	
        }
        
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.pc_power_center_text));
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[] {3,3}, 0));
        canvas.drawPath(path, paint);
        
        // Each band path is drawn thin in its own color, and only when it has content.
        if (!mBatGoodPath.isEmpty()) {
        	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(getResources().getColor(R.color.pc_power_center_battery_good));
        	paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mThinLineWidth);
        	canvas.drawPath(mBatGoodPath, paint);
        }
        
        if (!mBatWarnPath.isEmpty()) {
        	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(getResources().getColor(R.color.pc_power_center_battery_warn));
        	paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mThinLineWidth);
        	canvas.drawPath(mBatWarnPath, paint);
        }
        
        if (!mBatCriticalPath.isEmpty()) {
        	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	paint.setColor(getResources().getColor(R.color.pc_power_center_battery_critical));
        	paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mThinLineWidth);
        	canvas.drawPath(mBatCriticalPath, paint);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final boolean rtl = isLayoutRtl();
        // layoutView must run before drawing because the paths and mLevelBottom depend on the
        // current size.
        layoutView();
        mTextPaint.setTextAlign(rtl?Paint.Align.RIGHT:Paint.Align.LEFT);
        drawCoordinateChart(canvas);
    }
    
    
    @Override
    public boolean isLayoutRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
    
}
