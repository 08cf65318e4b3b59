/*
 * Holds and draws the signal strength strip: one paint per bin, ticks stored as [x, bin] pairs and
 * an end x. A load calls init with the strip width, addTick for each reading and finish at the
 * end. draw then fills one rectangle for each segment.
 */
package com.xiaomi.systemdoctor.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * One-row strip of phone signal strength. Each tick starts a segment in the colour of its bin
 * (0-6) and runs to the next tick or to the x given to finish. Ticks are added on a
 * background thread and drawn on the UI thread, so every access holds the lock.
 */
public class ChartData {
	Paint[] mPaints;
	int mWidth;
	int mLastBin = -1;
	final ArrayList<int[]> mTicks = new ArrayList<int[]>();
	int mEndX = -1;

	/**
	 * Index i paints bin i; a bin with no colour is skipped when drawing.
	 */
	public void setColors(int[] colors) {
		mPaints = new Paint[colors.length];
		for (int i = 0; i < colors.length; i++) {
			mPaints[i] = new Paint();
			mPaints[i].setColor(colors[i]);
			mPaints[i].setStyle(Paint.Style.FILL);
		}
	}

	public synchronized void init(int width) {
		mWidth = width;
		mTicks.clear();
		mLastBin = -1;
		mEndX = -1;
	}

	/**
	 * A tick in the bin of the open segment adds nothing. The first tick after finish starts the
	 * strip over, so a reload replaces the old segments.
	 */
	public synchronized void addTick(int x, int bin) {
		if (mEndX >= 0) {
			mTicks.clear();
			mEndX = -1;
		}
		if (bin != mLastBin) {
			mTicks.add(new int[]{x, bin});
			mLastBin = bin;
		}
	}

	public synchronized void finish(int x) {
		mEndX = x;
		// Reset so the first tick of the next load always opens a segment, even in the same bin.
		mLastBin = -1;
	}

	/**
	 * Tick positions are x within the strip, already mirrored for rtl by whoever added them. x is
	 * the strip's start edge: its left end, or its right end when rtl.
	 */
	public synchronized void draw(Canvas canvas, int x, int top, int height, boolean rtl) {
		// With rtl, width 300 and x 500, the strip spans 200 to 500 and tick positions are offsets
		// from 200.
		int left = rtl ? x - mWidth : x;
		int n = mTicks.size();
		for (int i = 0; i < n; i++) {
			int[] tick = mTicks.get(i);
			// The last segment ends at mEndX, which is -1 until finish is called, so an unfinished
			// last segment is not drawn.
			int end = i + 1 < n ? mTicks.get(i + 1)[0] : mEndX;
			int bin = tick[1];
			if (end < 0 || bin < 0 || mPaints == null || bin >= mPaints.length) {
				continue;
			}
			// min and max let a segment run in either direction, which mirrored rtl positions
			// need.
			canvas.drawRect(left + Math.min(tick[0], end), top, left + Math.max(tick[0], end),
					top + height, mPaints[bin]);
		}
	}
}
