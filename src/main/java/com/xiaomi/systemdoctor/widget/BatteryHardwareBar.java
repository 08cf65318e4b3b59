/*
 * Draws a stack of horizontal status bars with a text label above each row: phone signal strength
 * (left out on wifi-only devices), then GPS, wifi, wake lock, screen-on and charging.
 * computeOffset fixes each row's vertical position from the text height once, at construction.
 * setStats copies the history and starts a LoadPathDataTask on the given executor. That task
 * resets the view's shared Path objects and has BatteryHardwareBarDataHelper fill them for the
 * current width, then invalidates the view so onDraw strokes every non-empty path. The paths and
 * the signal chart are written by the background task and read by drawing.
 */
package com.xiaomi.systemdoctor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.battery.BatteryHardwareBarDataHelper;
import com.xiaomi.systemdoctor.bean.BatteryHardwareBarData;
import com.xiaomi.systemdoctor.bean.ChartData;
import com.xiaomi.systemdoctor.bean.HistoryData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import miui.net.ConnectivityHelper;

public class BatteryHardwareBar extends View {	
	static final String TAG = "BatteryHardwareBar";
	  
	/**
	 * Paint for the labels. Its text size also sets the row geometry in computeOffset.
	 */
	final TextPaint mTextPaint;
	final Path mChargingPath;
	final Path mScreenOnPath;
	final Path mGpsOnPath;
	final Path mWifiRunningPath;
	final Path mCpuRunningPath;
	
	/**
	 * Signal strength chart. onSizeChanged sets its width and the background task hands it to the
	 * helper to fill.
	 */
	ChartData mPhoneSignalChart = new ChartData();
	boolean mHavePhoneSignal;

	List<HistoryData> mHistoryItemList = new ArrayList<HistoryData>();
	
	/**
	 * Bar thickness, which is half the text height and at least 1 pixel. It is also the gap
	 * between a label and its bar.
	 */
	int mLineWidth;
	/**
	 * Each offset is the y of a row's bar, and that row's label baseline sits mLineWidth above it.
	 */
	int mPhoneSignalOffset;
	int mGpsOnOffset;
	int mWifiRunningOffset;
	int mCpuRunningOffset;
	int mScreenOnOffset;
	int mChargingOffset;
	
	public BatteryHardwareBar(Context context) {
        this(context, null);
    }
    
    public BatteryHardwareBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mChargingPath = new Path();
        mScreenOnPath = new Path();
        mGpsOnPath = new Path();
        mWifiRunningPath = new Path();
        mCpuRunningPath = new Path();
        
        mPhoneSignalChart.setColors(
        		new int[] {getResources().getColor(R.color.pc_power_center_signal_strength_0),
        		getResources().getColor(R.color.pc_power_center_signal_strength_1),
        		getResources().getColor(R.color.pc_power_center_signal_strength_2),
        		getResources().getColor(R.color.pc_power_center_signal_strength_3),
        		getResources().getColor(R.color.pc_power_center_signal_strength_4),
        		getResources().getColor(R.color.pc_power_center_signal_strength_5),
        		getResources().getColor(R.color.pc_power_center_signal_strength_6)});

        mTextPaint.density = getResources().getDisplayMetrics().density;
        float textsize = context.getResources().getDimension(R.dimen.battery_history_textsize);
        mTextPaint.setTextSize(textsize);
       
        ConnectivityHelper helper = ConnectivityHelper.getInstance();
        
        mHavePhoneSignal = helper.isWifiOnly() ? false : true;
        
        computeOffset();
    }
    
    /**
     * The caller's list is copied, so later changes to it do not reach the view, and the task
     * copies it again. getWidth() is read at call time, so it is 0 if the view has not been laid
     * out yet.
     */
    public void setStats(List<HistoryData> list, Executor executor) {
    	mHistoryItemList.clear();
    	mHistoryItemList.addAll(list);
    	
    	new LoadPathDataTask(mHistoryItemList).executeOnExecutor(executor, getWidth());
    }

    /**
     * Row layout depends only on text size, density and a padding resource, so it is computed once
     * and not on every draw.
     */
    void computeOffset() {
      int thinLineWidth = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
      mTextPaint.setStrokeWidth(thinLineWidth);
      int textHeight = (int) (mTextPaint.descent()) - (int) (mTextPaint.ascent());
      mLineWidth = textHeight/2;
      
      // Very small text sizes would otherwise give a 0-pixel bar and collapse the rows onto each
      // other.
      if (mLineWidth <= 0) {
          mLineWidth = 1;
      }
      
      Context context = getContext();
      Resources res = context.getResources();
      int hardPadding = res.getDimensionPixelOffset(
      		R.dimen.battery_history_hardware_padding_top );
      // Worked example: a text height of 30 gives mLineWidth 15, and padding 10 gives a row step
      // of 55. The offsets below are then 45, 100, 155, 210, 265 and 320, and measureHeight asks
      // for 320 + 15 = 335.
      int items = mLineWidth+textHeight+hardPadding;
      
      // Set offset for text of signal strength.
      mPhoneSignalOffset = mLineWidth + textHeight;
      
      // Set offset for bar of gps on. (text + hardwarepadding + linewidth )
      mGpsOnOffset = mPhoneSignalOffset + items;
      
      // Set offset for bar of wifi running. (text + hardwarepadding + linewidth)
      mWifiRunningOffset = mGpsOnOffset + items;
      
      // Set offset for bar of cpu running. (text + hardwarepadding + linewidth)
      mCpuRunningOffset = mWifiRunningOffset + items;      

      // Set offset for bar of screen on. (text + hardwarepadding + linewidth)
      mScreenOnOffset = mCpuRunningOffset + items;

      // Set offset for bar of charging. (text + hardwarepadding + linewidth)
      mChargingOffset = mScreenOnOffset + items;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // Only the signal chart is re-sized here. The hardware paths are rebuilt only by the next
        // setStats call.
        mPhoneSignalChart.init(w);

    }

    /**
     * In RTL, x is the right edge and onDraw has already set right alignment, so labels end at
     * that edge. Each bar is stroked with mLineWidth thickness in its own color only when its path
     * has content. Every label is drawn regardless, except in the phone signal row, which is
     * skipped entirely on wifi-only devices.
     */
    void drawHardwareBars(Canvas canvas) {
    	boolean rtl = isLayoutRtl();
        final int w = getWidth();

        int x = rtl ? w : 0;
        String label;

        if (mHavePhoneSignal) {
        	Log.i(TAG, "mHavePhoneSignal is true");
            // The chart's y is the row offset plus half the line width, which centres the chart
            // band on the row.
            mPhoneSignalChart.draw(canvas, x, mPhoneSignalOffset + mLineWidth/2, mLineWidth, rtl);
            label = getContext().getString(R.string.battery_stats_phone_signal_label);
            canvas.drawText(label, x, mPhoneSignalOffset - mLineWidth, mTextPaint);
        } else {
        	Log.i(TAG, "mHavePhoneSignal is false");
        }
        
        if (!mGpsOnPath.isEmpty()) {
        	Log.i(TAG, "mGpsOnPath is " + mGpsOnPath);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.pc_power_center_gpson));
            paint.setStrokeWidth(mLineWidth);
            canvas.drawPath(mGpsOnPath, paint);
        } else {
        	Log.i(TAG, "mGpsOnPath is null");
        }          
		
        label = getContext().getString(R.string.battery_stats_gps_on_label);
        canvas.drawText(label, x, mGpsOnOffset - mLineWidth, mTextPaint);
        
        if (!mWifiRunningPath.isEmpty()) {
        	Log.i(TAG, "mWifiRunningPath is " + mWifiRunningPath);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.pc_power_center_wifi_running));
            paint.setStrokeWidth(mLineWidth);
            canvas.drawPath(mWifiRunningPath, paint);
        } else {
        	Log.i(TAG, "mWifiRunningPath is null");
        }
        
        label = getContext().getString(R.string.battery_stats_wifi_running_label);
        canvas.drawText(label, x, mWifiRunningOffset - mLineWidth, mTextPaint);
        
        if (!mCpuRunningPath.isEmpty()) {
        	Log.i(TAG, "mCpuRunningPath is " + mCpuRunningPath);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.pc_power_center_wakelock));
            paint.setStrokeWidth(mLineWidth);
            canvas.drawPath(mCpuRunningPath, paint);
        } else {
        	Log.i(TAG, "mCpuRunningPath is null");
        }
        
        label = getContext().getString(R.string.battery_stats_wake_lock_label);
        canvas.drawText(label, x, mCpuRunningOffset - mLineWidth, mTextPaint);
        
        if (!mScreenOnPath.isEmpty()) {
        	Log.i(TAG, "mScreenOnPath is " + mScreenOnPath);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.pc_power_center_screenon));
            paint.setStrokeWidth(mLineWidth);
            canvas.drawPath(mScreenOnPath, paint);
        } else {
        	Log.i(TAG, "mScreenOnPath is null");        	
        }
        
        label = getContext().getString(R.string.battery_stats_screen_on_label);
        canvas.drawText(label, x, mScreenOnOffset - mLineWidth, mTextPaint);
        
        if (!mChargingPath.isEmpty()) {
        	Log.i(TAG, "mChargingPath is " + mChargingPath);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.pc_power_center_charing));
            paint.setStrokeWidth(mLineWidth);
            canvas.drawPath(mChargingPath, paint);
        } else {
        	Log.i(TAG, "mChargingPath is null");
        }
        
        label = getContext().getString(R.string.battery_stats_charging_label);
        canvas.drawText(label, x, mChargingOffset - mLineWidth, mTextPaint);
        
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final boolean rtl = isLayoutRtl();
        // Alignment must be set before drawing, because every label is anchored at the same x (0
        // or the width).
        mTextPaint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
        drawHardwareBars(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w, h;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);        
        // Width comes straight from the spec, and only the height is computed from content.
        w = MeasureSpec.getSize(widthMeasureSpec);
        h = measureHeight(heightMeasureSpec);
        
        setMeasuredDimension(w, h);
    }
    
    /**
     * EXACTLY uses the given size. Otherwise the content height is the bottom of the charging bar,
     * which AT_MOST caps: a content height of 335 under AT_MOST 300 gives 300.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
        	result = mChargingOffset + mLineWidth;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public boolean isLayoutRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
    
    /**
     * Loads bar paths off the UI thread. The constructor runs on the caller's thread and captures
     * a copy of the history and the layout direction there, so doInBackground never queries the
     * view.
     */
    class LoadPathDataTask extends AsyncTask<Integer, Void, Void> {
    	private List<HistoryData>	mItemList = new ArrayList<HistoryData>();
    	private boolean				isRtl = false;
    	
    	LoadPathDataTask(List<HistoryData> historyItemList) {
    		mItemList.clear();
    		mItemList.addAll(historyItemList);
        	isRtl = BatteryHardwareBar.this.isLayoutRtl();
    	}
		
    	@Override
		protected Void doInBackground(Integer ... width) {
    		// Each path is reset and passed by reference with its row offset, so the helper writes
    		// into the same Path objects that drawHardwareBars reads. The signal chart is passed
    		// as it is, without a reset. width[0] is the width captured in setStats.
    		BatteryHardwareBarData hardwareData = new BatteryHardwareBarData();
    		
    		hardwareData.signalChart = mPhoneSignalChart;
    		mChargingPath.reset();
    		hardwareData.chargingPath = mChargingPath;
    		hardwareData.chargingOffset = mChargingOffset;
    		
    		mScreenOnPath.reset();
    		hardwareData.screenOnPath = mScreenOnPath;
    		hardwareData.screenOffset = mScreenOnOffset;
    		
    		mGpsOnPath.reset();
    		hardwareData.gpsOnPath = mGpsOnPath;
    		hardwareData.gpsOffset = mGpsOnOffset;
    		
    		mWifiRunningPath.reset();
    		hardwareData.wifiRunningPath = mWifiRunningPath;
    		hardwareData.wifiOffset = mWifiRunningOffset;
    		
    		mCpuRunningPath.reset();
    		hardwareData.cpuRunningPath = mCpuRunningPath;
    		hardwareData.cpuRunningOffset = mCpuRunningOffset;
    		
    		
    		BatteryHardwareBarDataHelper.getHardwareBarData(
    				hardwareData, mItemList, width[0], isRtl);
    		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			BatteryHardwareBar.this.invalidate();
		}  
    	
    }
}
