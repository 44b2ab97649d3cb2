/*
 * Draws a vertical value scale beside a trend: a line at the right edge, short tick marks at the
 * left and their formatted labels. setRange stores the bounds received through the range listener.
 * calculateTicks then picks the tick set whose span bracket matches max minus min, reports it to
 * an optional ScaleTickListener, and the view schedules a redraw. onMeasure derives the label text
 * height from an exact width, and onDraw maps each tick inside the range to a y position.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import com.dalvono.merlin.library.MerlinApplication;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TrendScaleView extends View implements TrendView.RangeListener {
    public final static String TAG = TrendScaleView.class.getSimpleName();

    /**
     * Tick mark length as a fraction of the width; labels also end this far from the right edge.
     */
    private static final float TICK_LENGTH_PERCENT = 0.15f;
    private static final float TICK_LABLE_RIGHT_MARGIN_PERCENT = 0.15f;
    /**
     * Label text height as a fraction of the content width, applied in onMeasure.
     */
    private static final float TICK_LABLE_HEIGHT_PERCENT = 0.25f;

    protected TextPaint mTextPaint;
    protected NumberFormat mFormatter;
    protected Paint mLinePaint;
    protected final int mParamType;
    private Rect mBound = new Rect();
    protected Paint mTickPaint;
    protected int mTickLabelHeight;
    protected float mMin;
    protected float mMax;
    /**
     * Null until some bracket matches, and keeps its last set when a later span matches none.
     */
    private LinkedHashSet<Integer> mTicks;
    private ScaleTickListener mScaleTickListener;

    public TrendScaleView(Context context) {
        this(context, null, 0);
    }

    public TrendScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MerlinApplication app = (MerlinApplication) context
                .getApplicationContext();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Parameter);

        mParamType = a.getInt(R.styleable.Parameter_paramType, 0);

        final int precision = a.getInt(R.styleable.Parameter_precision, 0);

        mFormatter = NumberFormat.getNumberInstance();
        mFormatter.setMinimumFractionDigits(precision);
        mFormatter.setMaximumFractionDigits(precision);

        a.recycle();

        mMin = Float.MIN_VALUE;
        mMax = Float.MAX_VALUE;

        mTickPaint = new Paint();
        mTickPaint.setColor(Color.parseColor("#474747"));

        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.parseColor("#939393"));
        mTextPaint.setTypeface(app.FRUTIGER_LIGHT);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.parseColor("#1affffff"));

        setBackgroundColor(Color.parseColor("#d81a1a1a"));
    }

    public void setScaleTickListener(ScaleTickListener l) {
        mScaleTickListener = l;
    }

    /**
     * Picks an entry of this type's tick table whose half-open bracket [first, second) contains
     * the span, e.g. a range of 0..100 gives span 100, which falls in [50, 200) but not in [20,
     * 100). The listener is called even when mTicks is still null.
     */
    private void calculateTicks(int h) {
        float range = mMax - mMin;
        HashMap<Pair<Integer, Integer>, LinkedHashSet<Integer>> ticks = ParameterConst.PARAM_TICKS.get(mParamType);
        if (ticks != null) {
            for (Map.Entry<Pair<Integer, Integer>, LinkedHashSet<Integer>> entry : ticks.entrySet()) {
                if ((entry.getKey().first <= range)
                        && (range < entry.getKey().second)) {
                    mTicks = entry.getValue();
                    break;
                }
            }
        }
        if (mScaleTickListener != null) {
            mScaleTickListener.onScaleTickUpdate(mTicks, mMin, mMax);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        calculateTicks(h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setRange(float min, float max) {
        // Exact float comparison: only a real change in either bound recomputes the ticks and
        // redraws.
        if ((mMin != min) || (mMax != max)) {
            mMin = min;
            mMax = max;
            calculateTicks(getHeight());
            // safe to call from a non-UI thread
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float range = mMax - mMin;

        // draw line
        canvas.drawLine(width - 1, 0, width - 1, height, mLinePaint);
        // draw tick
        if (mTicks != null) {
            mTextPaint.setTextSize(mTickLabelHeight);
            for (int tick : mTicks) {
                if ((tick >= mMin) && (tick <= mMax)) {
                    String text = mFormatter.format(tick);
                    mTextPaint.getTextBounds(text, 0, text.length(), mBound);
                    // Maps a value to pixels with max at the top: min 0, max 100 and height 200
                    // put tick 25 at y 150.
                    float y = height * (mMax - tick) / range;
                    canvas.drawLine(0, y, width * TICK_LENGTH_PERCENT, y, mTickPaint);
                    // The label ends one tick length before the right edge and is centred
                    // vertically on the tick by adding half its text height.
                    canvas.drawText(text, width - mBound.width() - width * TICK_LENGTH_PERCENT, y + mBound.height() * 0.5f, mTextPaint);
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void onRangeUpdated(float min, float max) {
        setRange(min, max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an EXACTLY width updates the label height, e.g. 80 px wide with no padding gives 20
        // px text; other modes keep the previous value.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                final int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
                mTickLabelHeight = (int) (w * TICK_LABLE_HEIGHT_PERCENT);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Receives the tick set now used for drawing together with the range it applies to; the set
     * may be null.
     */
    public interface ScaleTickListener {
        public void onScaleTickUpdate(Set<Integer> ticks, float min, float max);
    }
}
