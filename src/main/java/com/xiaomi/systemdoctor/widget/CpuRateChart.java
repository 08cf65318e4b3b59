/*
 * Plots a series of CPU frequency samples as a smoothed curve with a filled area beneath it, under
 * a title and a dashed grid. The constructor reads the smoothness attribute, and initGlobalValue
 * sets up paints and text metrics once. updateData stores a CpuInfoBean and requests a redraw.
 * onDraw runs drawCpuView, which sets the layout fields mChartWidth and mLevel* and draws the
 * curve, and then drawCoordinateChart, which reuses those fields, so the call order matters.
 */
package com.xiaomi.systemdoctor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.CpuInfoBean;
import com.xiaomi.systemdoctor.bean.CpuRateBean;

import java.util.ArrayList;
import java.util.List;

public class CpuRateChart extends View {
    private Context mContext;
    final Path mBatGoodPath = new Path();
    CpuInfoBean mCpuInfo;

    final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    int mChartWidth;
    int mChartHeight;
    int mLevelLeft, mLevelRight;
    int mLevelTop, mLevelBottom;
    int mThinLineWidth;
    int mLineWidth;
    int mTextHeight;
    long mHistStart, mHistEnd;

    private Path cpuPath;
    private Paint paintFill;
    private Paint paintLine;
    /**
     * The fraction of the neighbour spacing used to offset the Bézier control points. A value of 0
     * puts the controls on the endpoints and gives straight segments.
     */
    private static final float DEFAULT_SMOOTHNESS = 0.2f;
    private float smoothness = DEFAULT_SMOOTHNESS;

    public CpuRateChart(Context context) {
        this(context, null);
    }

    public CpuRateChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CpuRateChart);
        smoothness = a.getFloat(R.styleable.CpuRateChart_smoothness,
                DEFAULT_SMOOTHNESS);
        a.recycle();
        initGlobalValue();
    }

    public void updateData(CpuInfoBean cpuInfoBean) {
        this.mCpuInfo = cpuInfoBean;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCpuView(canvas);
        drawCoordinateChart(canvas);
    }

    private void initGlobalValue() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mTextPaint.density = dm.density;
        mTitlePaint.density = dm.density;
        float textSize = mContext.getResources().getDimension(R.dimen.battery_history_textsize_small);

        paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintFill.setColor(getResources().getColor(R.color.color_99ffcc));
        paintFill.setStyle(Paint.Style.FILL);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(2);
        paintLine.setColor(getResources().getColor(R.color.color_0099cc));
        paintLine.setStyle(Paint.Style.STROKE);

        mTextPaint.setTextSize(textSize);
        mTitlePaint.setTextSize(textSize);

        mThinLineWidth = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, dm);
        mTextPaint.setStrokeWidth(mThinLineWidth);
        mTitlePaint.setStrokeWidth(mThinLineWidth);
        // Text height from the font metrics, integer-truncated, drives every vertical margin. Half
        // of it, at least 1, is the margin unit.
        mTextHeight = (int)mTextPaint.descent() - (int)mTextPaint.ascent();
        mLineWidth = mTextHeight /2;
        if (mLineWidth <= 0) mLineWidth = 1;

        cpuPath = new Path();
    }

    private void drawCpuView(Canvas canvas) {
        mChartWidth = getWidth();
        mChartHeight = getHeight();

        // Room for the title above the plot and for the bottom labels below it, each two text
        // heights tall.
        mLevelTop = mLineWidth + mTextHeight * 2;
        mLevelBottom = mChartHeight - mTextHeight * 2;
        mLevelLeft = mLineWidth + getPaddingLeft();
        mLevelRight = mChartWidth - getPaddingRight();
        // Vertical span for the curve. With height 500, text height 30 and margin unit 15,
        // mLevelTop is 75 and levelh = 500 - 75 - 120 = 305.
        int levelh = mChartHeight - mLevelTop - mTextHeight * 4;

        cpuPath.reset();
        List<PointF> points = new ArrayList<>(60);
        // The usable width is cut into 60 integer slots, and sample j sits (j+1) slots left of
        // mLevelRight, so the first sample is rightmost.
        long dXUnit = (mChartWidth - getPaddingRight() - getPaddingLeft() - mLineWidth) / 60;

        if (mCpuInfo != null && mCpuInfo.rateBeans != null && !mCpuInfo.rateBeans.isEmpty()) {

            // A zero maxFreq is replaced by a fixed ceiling, which keeps the division below from
            // dividing by zero.
            int yValueMax = mCpuInfo.maxFreq == 0 ? 3145728 : mCpuInfo.maxFreq;

            List<CpuRateBean> cpuRateBeans = new ArrayList<>();
            cpuRateBeans.addAll(mCpuInfo.rateBeans);
            for (int j = 0; j < cpuRateBeans.size(); j++) {
                int yValue = cpuRateBeans.get(j).freqkHz;
                long passLength = (j+1) * dXUnit;
                // Maps 0 kHz to mLevelTop + levelh and yValueMax to mLevelTop + 1, with the
                // product computed in long. With levelh = 305, mLevelTop = 75, a max of 2,000,000
                // and a value of 1,000,000, this gives 75 + 305 - 152 = 228.
                int y = (int) (mLevelTop + levelh - (long) yValue * (levelh - 1) / yValueMax);
                int x = (int) (mLevelRight - passLength);
                PointF p = new PointF(x, y);
                points.add(p);
            }

            if (points.size() > 0) {
                cpuPath.moveTo(points.get(0).x, points.get(0).y);
                float lX = 0, lY = 0;
                // Each segment's first control point is the previous point plus the tangent offset
                // carried over from the last step. The second is the current point minus half the
                // gap between its neighbours times smoothness. At the last point the next
                // neighbour is the point itself.
                for (int i = 1; i < points.size(); i++) {
                    PointF p = points.get(i);
                    float splineCal = smoothness;
                    PointF firstP = points.get(i - 1);
                    float x1 = firstP.x + lX;
                    float y1 = firstP.y + lY;

                    PointF nextP = points.get(i + 1 < points.size() ? i + 1 : i);
                    lX = (nextP.x - firstP.x) / 2f * splineCal;
                    lY = (nextP.y - firstP.y) / 2f * splineCal;
                    float x2 = p.x - lX, y2 = p.y - lY;
                    // When the first control already sits at the end point's height, the second is
                    // pinned there too, so the segment arrives level.
                    if (y1 == p.y) y2 = y1;
                    cpuPath.cubicTo(x1, y1, x2, y2, p.x, p.y);
                }

                // The open curve is stroked first. The same path is then extended down to a
                // baseline two text heights above the measured bottom and closed, giving the
                // filled area.
                canvas.drawPath(cpuPath, paintLine);
                int valuesLength = points.size();
                float height = getMeasuredHeight() - 8 - mTextHeight * 2;
                if (valuesLength > 0) {
                    float fullWidthCorrectionX = 0;
                    cpuPath.lineTo(points.get(valuesLength - 1).x + fullWidthCorrectionX, 8 + height);
                    cpuPath.lineTo(points.get(0).x - fullWidthCorrectionX, 8 + height);
                    cpuPath.close();
                    canvas.drawPath(cpuPath, paintFill);
                }
            }
        }
    }
    //绘制坐标报告
    void drawCoordinateChart(Canvas canvas) {
        // Draws solid lines at mLevelTop and mLevelBottom, dashed lines at the four inner fifths,
        // and the title and time labels. It needs the fields set by drawCpuView in the same frame.
        int startY = mLevelTop;
        int startX = mLevelLeft;

        int endX = mChartWidth - getPaddingRight();

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.pc_power_center_text));
        canvas.drawLine(startX, startY, endX, startY, textPaint);
        canvas.drawLine(startX, mLevelBottom, endX, mLevelBottom, textPaint);

        Path dashLinePath = new Path();
        int average = (mLevelBottom - startY)/5;
        // Five rows, with row 0 on the solid top line, so only rows 1 to 4 are added to the dashed
        // path.
        for (int line=0; line<5; line++) {
            int y = startY + average*line;

            canvas.save();
            final Paint.Align align = mTextPaint.getTextAlign();
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.translate(mLevelLeft - mLineWidth, 0);
            canvas.restore();
            mTextPaint.setTextAlign(align);

            if(line != 0)
            {
                dashLinePath.moveTo(startX, y);
                dashLinePath.lineTo(endX, y);
            }
        }
        Paint dashLinePaint = new Paint();
        dashLinePaint.setColor(getResources().getColor(R.color.pc_power_center_text));
        dashLinePaint.setStyle(Paint.Style.STROKE);
        float[] DASH = {3, 3};
        PathEffect dashPathEffect = new DashPathEffect(DASH,0);
        dashLinePaint.setPathEffect(dashPathEffect);
        canvas.drawPath(dashLinePath,dashLinePaint);
        int startXdistance = (int)mTextPaint.measureText("cpu实时图") + mLineWidth;
        int startXmessage = mLevelLeft;
        int startYmessage = mLineWidth + mTextHeight;
        mTitlePaint.setColor(getResources().getColor(R.color.main_green));
        String title;
        // The name and latest frequency go into the title only when a bean with a non-empty name
        // is present.
        if (mCpuInfo != null && !TextUtils.isEmpty(mCpuInfo.name)) {
            title = mCpuInfo.name + "实时图  当前：" + mCpuInfo.lastedFreq;
        } else {
            title = "实时图";
        }
        canvas.drawText(title, startXmessage, startYmessage, mTitlePaint);
        // Both time labels sit one margin unit plus one text height below the bottom line. The
        // second label starts its own width plus one margin unit left of mLevelRight, so it ends
        // one margin unit short of the right edge.
        canvas.drawText("当前", mLevelLeft, mLevelBottom  + mLineWidth + mTextHeight, mTextPaint);
        startXdistance = (int)mTextPaint.measureText("一分钟前") + mLineWidth;
        canvas.drawText("一分钟前", mLevelRight - startXdistance, mLevelBottom  + mLineWidth + mTextHeight, mTextPaint);

    }

}
