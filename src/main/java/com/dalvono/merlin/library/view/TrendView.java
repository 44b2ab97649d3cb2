/*
 * Draws a trend chart as a plot view filling the layout, with a scale strip laid over its left
 * edge, both kept on the same vertical value range. When a new time line arrives, the plot returns
 * its auto-scale bounds and a main-thread task moves the current range toward them over ten
 * frames. Each frame stores the range, notifies every registered range listener and requests a
 * plot render. The plot is registered for database, file-session and current-parameter events only
 * while the view is attached to a window.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.trend.CurrentParameter;
import com.dalvono.merlin.library.trend.TrendProvider;

import java.util.HashSet;
import java.util.Iterator;

public class TrendView extends RelativeLayout implements TimeLineListener {
    /**
     * Receivers of the value range; the scale and the plot are registered in the constructor.
     */
    public interface RangeListener {
        void onRangeUpdated(float minValue, float maxValue);
    }

    /**
     * Moves both bounds linearly from one pair of values to another in MAX_ANIM_FRAME steps posted
     * INTERVAL ms apart, so ten frames take roughly 100 ms.
     */
    static class RangeAnimatingTask implements Runnable {

        /**
         * One main-looper handler is shared by every task, so onRangeAnimating runs on the UI
         * thread.
         */
        static final Handler mHandler = new Handler(Looper.getMainLooper());

        static final int INTERVAL = 10;
        static final int MAX_ANIM_FRAME = 10;
        static final int DURATION = 100;

        int mCurrentFrame;
        float mMinFrom;
        float mMinTo;
        float mMaxFrom;
        float mMaxTo;

        final TrendView mTrendView;

        public RangeAnimatingTask(TrendView trendView) {
            mTrendView = trendView;
        }

        public void startAnim(float fromMin, float toMin, float fromMax, float toMax) {
            // Drops any pending frame of this task, so a new time line restarts the animation from
            // the given bounds instead of running two at once.
            mHandler.removeCallbacks(this);
            mCurrentFrame = 0;
            mMinFrom = fromMin;
            mMinTo = toMin;
            mMaxFrom = fromMax;
            mMaxTo = toMax;
            mHandler.post(this);

        }

        @Override
        public void run() {

            mCurrentFrame++;
            // The next frame is scheduled before this one is applied; frames 1 to 9 each post
            // another, and frame 10 posts none, which ends the chain.
            if (mCurrentFrame < MAX_ANIM_FRAME) {
                mHandler.postDelayed(this, INTERVAL);
            }
            // Linear interpolation, e.g. min going from 0 to 100: frame 3 gives 0 + 3 * 100 / 10 =
            // 30.
            mTrendView.onRangeAnimating(mMinFrom + mCurrentFrame * (mMinTo - mMinFrom) / MAX_ANIM_FRAME,
                    mMaxFrom + mCurrentFrame * (mMaxTo - mMaxFrom) / MAX_ANIM_FRAME);
            // On the last frame the exact targets are sent again, so float rounding in the
            // interpolation cannot leave the range slightly off.
            if (mCurrentFrame >= MAX_ANIM_FRAME) {
                mTrendView.onRangeAnimating(mMinTo, mMaxTo);
            }
        }
    }

    public static final String TAG = TrendView.class.getSimpleName();

    public static final int SCALE_ID = 1;
    public static final int PLOT_ID = 0;

    public static final boolean AUTO_SCALE_ANIM = true;

    protected TrendScaleView mScale;
    protected TrendPlotView mPlot;

    /**
     * Current displayed range; during an animation it holds the intermediate values, which become
     * the start point if another animation begins.
     */
    protected float mMinInRange;
    protected float mMaxInRange;

    /**
     * Comes from the paramType attribute, default 0; it selects the default range and is passed to
     * the plot.
     */
    final protected int mParamType;

    protected RangeAnimatingTask mRangeAnimatingTask;

    protected HashSet<RangeListener> mRangeListeners = new HashSet<>();

    public TrendView(Context context) {
        this(context, null);
    }

    public TrendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray parameterAttributes = context.obtainStyledAttributes(attrs, R.styleable.Parameter);
        mParamType = parameterAttributes.getInt(R.styleable.Parameter_paramType, 0);
        parameterAttributes.recycle();

        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        final Configuration config = resources.getConfiguration();

        mScale = new TrendScaleView(context, attrs, defStyleAttr);
        mScale.setId(SCALE_ID);
        // The scale width follows the device's smallest width: 0.107 of it in dp, e.g. 360 dp
        // gives about 38.5 dp, which is then converted to pixels.
        final RelativeLayout.LayoutParams scaleParam = new LayoutParams(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.107f * config.smallestScreenWidthDp, metrics), LayoutParams.MATCH_PARENT);
        scaleParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        mPlot = new TrendPlotView(context, attrs, mParamType);
        mPlot.setId(PLOT_ID);
        final LayoutParams plotParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Both children align left, so the full-size plot lies under the scale strip.
        plotParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        // The plot is added first, so the scale, added later, draws on top of it.
        addView(mPlot, plotParam);
        addView(mScale, scaleParam);

        // Starts from the parameter type's default bounds until a time line arrives.
        mMinInRange = ParameterConst.PARAM_TO_MIN.get(mParamType);
        mMaxInRange = ParameterConst.PARAM_TO_MAX.get(mParamType);

        // Registration pushes the range to each child at once and requests a plot render, so mPlot
        // must already exist here.
        addRangeListener(mScale);
        addRangeListener(mPlot);

        // Feeds the scale's tick events to the object returned by the plot's getTrendScale.
        mScale.setScaleTickListener(mPlot.getTrendScale());

        // Created last; onNewTimeLine needs it.
        mRangeAnimatingTask = new RangeAnimatingTask(this);
    }

    /**
     * The detach override removes the same three registrations.
     */
    @Override protected void onAttachedToWindow() {
        DatabaseHelper.getInstance(null).addDatabaseListener(mPlot);
        TrendProvider.getInstance().addFileSessionListener(mPlot);
        TrendProvider.getInstance().getCurrentSession().addCurrentParameterListener(mPlot);

        super.onAttachedToWindow();
    }

    @Override protected void onDetachedFromWindow() {
        DatabaseHelper.getInstance(null).removeDatabaseListener(mPlot);

        TrendProvider.getInstance().removeFileSessionListener(mPlot);
        TrendProvider.getInstance().getCurrentSession().removeCurrentParameterListener(mPlot);

        super.onDetachedFromWindow();
    }

    public void addRangeListener(RangeListener rangeListener) {
        // Null and already-registered listeners are ignored, so no listener gets the initial range
        // twice.
        if (rangeListener != null && !mRangeListeners.contains(rangeListener)) {
            mRangeListeners.add(rangeListener);
            // A new listener gets the current range at once; if it is empty or inverted (max <=
            // min), it gets the parameter's default bounds instead, while the stored range stays
            // unchanged.
            if (mMaxInRange > mMinInRange) {
                rangeListener.onRangeUpdated(mMinInRange, mMaxInRange);
            } else {
                rangeListener.onRangeUpdated(ParameterConst.PARAM_TO_MIN.get(mParamType), ParameterConst.PARAM_TO_MAX.get(mParamType));
            }
            mPlot.requestRender();
        }
    }

    public CurrentParameter getCurrentParameter() {
        return mPlot.getCurrentParameter();
    }

    @Override
    public void onNewTimeLine(long from, long to, float interval) {
        // The plot takes the new window and returns its auto-scale bounds as (min, max).
        Pair<Float, Float> autoScaleRange = mPlot.setTimeLine(from, to, interval);

        // Each bound is animated from its current value to the plot's bound instead of jumping
        // there.
        mRangeAnimatingTask.startAnim(mMinInRange, autoScaleRange.first, mMaxInRange, autoScaleRange.second);

        mPlot.requestRender();
    }

    @Override
    public void onIsLiveChanged(boolean isLive) {

    }

    /**
     * Called by the animation task for each frame; the stored range is where later animations and
     * new listeners start from.
     */
    protected void onRangeAnimating(float minValue, float maxValue) {
        mMinInRange = minValue;
        mMaxInRange = maxValue;

        for (final Iterator<RangeListener> iterator = mRangeListeners.iterator(); iterator.hasNext(); ) {
            RangeListener listener = iterator.next();
            listener.onRangeUpdated(mMinInRange, mMaxInRange);
        }
        mPlot.requestRender();
    }
}
