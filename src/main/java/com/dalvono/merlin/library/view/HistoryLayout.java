/*
 * Arranges three trend charts (SpO2, pulse rate, RRp), their value panels, dividers, a timeline
 * and a live button, in different arrangements for portrait and landscape. onFinishInflate finds
 * the children, builds separate portrait and landscape layout params from the inflated ones, and
 * applies the set for the current orientation; onMeasure then resizes those same params from the
 * measured size before the RelativeLayout measures. Touches are turned into pinch callbacks on a
 * TrendTouchEventListener, and scroll and fling reach it through a GestureDetectorCompat. Touches
 * inside a central band stop the ViewPager from taking the gesture. The RRp row is shown or hidden
 * from the last used parameters, and later from updateLayout; that choice also changes how much
 * height each trend gets.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own gesture listener: the detector created in the constructor calls back into
 * onDown, onScroll, onFling and the other callbacks below.
 */
public class HistoryLayout extends RelativeLayout implements GestureDetector.OnGestureListener {
    public static final String TAG = "HistoryLayout";

    public static final boolean DEBUG_TOUCH = false;
    
    /**
     * Timeline height as a share of the smallest screen width in dp; for example, 360 dp × 0.107
     * gives 38.52 dp, which is then converted to pixels.
     */
    public static final float TIMELINE_HEIGHT_PERCENT = 0.107f;

    /**
     * Right margin in dp between the live button and the right edge of the timeline, used in both
     * orientations.
     */
    public static final int LIVE_BUTTON_MARGIN = 20;

    /**
     * Width in dp of the strip at each side that is left to the pager; only touches between the
     * strips block pager swipes.
     */
    public static final int TOUCH_MARGIN = 72;

    public static final int TREND_GAP_VERTICAL = 4; // vertical gap between view in dp

    // trends
    protected View mDivider1, mDivider2, mDivider3;
    protected TrendParameterView mParamSpO2, mParamPulseRate, mParamRespRate;
    protected TrendView mSpO2, mPulseRate, mRespRate;
    protected TrendTimeLine mTimeline;
    protected LiveButton mLiveButton;
    protected ViewPager mPager;
    /**
     * Pixel x bounds of the central touch band, set by updateTouchMargin; the right bound depends
     * on the view width.
     */
    protected float mTouchLeftMargin;
    protected float mTouchRightMargin;
    protected GestureDetectorCompat mGestureDetector;
    protected TrendTouchEventListener mTouchEventListener;
    /**
     * Only set to false in the constructor; while true, onScroll does not forward scrolls.
     */
    protected boolean mIsScaling;
    /**
     * Decides whether the RRp row is shown and whether each trend gets a third (0.33) or a half
     * (0.5) of the free height in onMeasure.
     */
    protected boolean mIsRRpVisible;
    protected final int mTrendGapVertical;

    /**
     * Portrait params, created in onFinishInflate; onMeasure rewrites their sizes on every pass.
     */
    RelativeLayout.LayoutParams mLpParamSpO2Port, mLpParamPulseRatePort, mLpParamRespRatePort;
    RelativeLayout.LayoutParams mLpDivider1Port;
    RelativeLayout.LayoutParams mLpSpO2Port, mLpPulseRatePort, mLpRespRatePort;
    RelativeLayout.LayoutParams mLpDivider2Port, mLpDivider3Port;
    RelativeLayout.LayoutParams mLpTimelinePort;
    RelativeLayout.LayoutParams mLpLiveButtonPort;
    /**
     * Landscape counterparts of the params above; each view has its own copy, so rules added for
     * one orientation do not leak into the other.
     */
    RelativeLayout.LayoutParams mLpParamSpO2Land, mLpParamPulseRateLand, mLpParamRespRateLand;
    RelativeLayout.LayoutParams mLpDivider1Land;
    RelativeLayout.LayoutParams mLpSpO2Land, mLpPulseRateLand, mLpRespRateLand;
    RelativeLayout.LayoutParams mLpDivider2Land, mLpDivider3Land;
    RelativeLayout.LayoutParams mLpTimelineLand;
    RelativeLayout.LayoutParams mLpLiveButtonLand;

    /**
     * Value panels keyed by their parameter type, used to build protocol listener maps and to
     * reset all panels.
     */
    private SparseArray<ParameterView> mParameterViews = new SparseArray<>();

    public HistoryLayout(Context context) {
        this(context, null);
    }

    public HistoryLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HistoryLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Converted to pixels once with the display density at construction time.
        mTrendGapVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TREND_GAP_VERTICAL, getResources().getDisplayMetrics());
        // The width is still 0 at construction, so the right bound comes out negative and no touch
        // counts as inside the band until onSizeChanged supplies the real width.
        updateTouchMargin(getWidth());

        mIsScaling = false;
        mGestureDetector = new GestureDetectorCompat(context, this);

        // RRp stays hidden unless the stored list of last used parameters exists and contains the
        // RRp bit.
        final ArrayList<Integer> bitFlagsList = ParameterLayout.getLastUsedParameters(context);
        if (bitFlagsList != null && bitFlagsList.contains(ParameterConst.PARAM_RRp)) {
            mIsRRpVisible = true;
        }
    }

    public void setPager(ViewPager pager) {
        mPager = pager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateTouchMargin(w);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Example: at a density of 2.0 the left bound is 72 × 2 = 144 px, and with a width of 1080 px
     * the right bound is 1080 − 144 = 936 px.
     */
    private void updateTouchMargin(int w) {
        mTouchLeftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_MARGIN,
                getResources().getDisplayMetrics());
        mTouchRightMargin = w - mTouchLeftMargin;
    }

    public float getTouchLeftMargin() {
        return mTouchLeftMargin;
    }

    public float getTouchRightMargin() {
        return mTouchRightMargin;
    }

    public void setTrendTouchEventListener(TrendTouchEventListener listener) {
        mTouchEventListener = listener;
    }

    /**
     * Pinch callbacks are sent before the per-action handling, and only when a listener is set;
     * both pinch checks use the masked action so the pointer index bits do not stop the match.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mTouchEventListener != null) {
            // On ACTION_POINTER_UP the count still includes the lifting finger, so a count of 2
            // means a two-finger pinch is ending.
            if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP &&
                    ev.getPointerCount() == 2) {
                mTouchEventListener.onPinchFinished();
            }
            // A second finger has just landed; its x and the first finger's x are passed in
            // left-to-right order, whichever finger is on which side.
            if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN &&
                    ev.getPointerCount() == 2) {
                final int x1 = (int)ev.getX(0);
                final int x2 = (int)ev.getX(1);
                mTouchEventListener.onPinchStarted(Math.min(x1, x2), Math.max(x1, x2));
            }
        }

        // Unmasked action, so secondary pointer down and up events match no case below and reach
        // only the pinch checks above and the gesture detector.
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchEventListener != null) {
                    mTouchEventListener.onBegin();
                }
                // Only a press inside the central band takes the touch stream from the pager;
                // presses near either edge let the pager keep swiping pages.
                if (ev.getX() > mTouchLeftMargin && ev.getX() < mTouchRightMargin) {
                    if (mPager != null) {
                        mPager.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Sent again on every move, so a gesture that slides into the band still keeps the
                // pager from intercepting.
                if (ev.getX() > mTouchLeftMargin && ev.getX() < mTouchRightMargin) {
                    if (mPager != null) {
                        mPager.requestDisallowInterceptTouchEvent(true);
                    }
                }

                if (mTouchEventListener != null) {
                    // Historical sample 0 is the oldest x in this batched move; the old and new
                    // pairs are each sorted left-to-right so the listener gets the span before and
                    // after the move.
                    if (ev.getPointerCount() == 2 && ev.getHistorySize() > 0) {
                        int px1 = (int) ev.getHistoricalX(0, 0);
                        int px2 = (int) ev.getHistoricalX(1, 0);
                        int cx1 = (int) ev.getX(0);
                        int cx2 = (int) ev.getX(1);
                        mTouchEventListener.onPinchInX(Math.min(px1, px2),
                                Math.max(px1, px2), Math.min(cx1, cx2), Math.max(cx1, cx2));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mTouchEventListener != null) {
                    mTouchEventListener.onEnd();
                }
                // Lets the pager intercept again once the gesture ends; the same is done on
                // cancel.
                if (mPager != null) {
                    mPager.requestDisallowInterceptTouchEvent(false);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mTouchEventListener != null) {
                    mTouchEventListener.onCancel();
                }
                if (mPager != null) {
                    mPager.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        // The gesture detector sees every event; the superclass only handles it when the detector
        // does not consume it.
        return mGestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (mTouchEventListener != null) {
            return mTouchEventListener.onFling(event1, event2, velocityX, velocityY);
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (!mIsScaling && mTouchEventListener != null) {
            return mTouchEventListener.onScroll(event1, event2, distanceX, distanceY);
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Sizes are recomputed on each measure pass from the spec sizes and written into the stored
     * params before the superclass measures, so the RelativeLayout uses the new widths and
     * heights. Fractional results are truncated by the int casts.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);

        final Configuration config = getResources().getConfiguration();
        // share of the free space given to each trend (three trends when RRp is shown, otherwise two)
        final float ratio = mIsRRpVisible ? 0.33f : 0.5f;
        // Landscape: each trend takes 75% of the width with its value panel to the right, and
        // divider1 is hidden. Example: w = 1920, h = 1000, timeline 80, divider2 2, ratio 0.5
        // gives trends 1440 × 459 and panels 480 × 367.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDivider1.setVisibility(View.GONE);
            mLpSpO2Land.width = (int)(w * 0.75f);
            mLpSpO2Land.height = (int)(ratio * (h - mLpTimelineLand.height - mLpDivider2Land.height));
            mLpParamSpO2Land.width = w - mLpSpO2Land.width;
            mLpParamSpO2Land.height = (int)(mLpSpO2Land.height * 0.8f);

            mLpPulseRateLand.height = mLpSpO2Land.height;
            mLpPulseRateLand.width = mLpSpO2Land.width;
            mLpParamPulseRateLand.width = mLpParamSpO2Land.width;
            mLpParamPulseRateLand.height = mLpParamSpO2Land.height;

            mLpRespRateLand.height = mLpSpO2Land.height;
            mLpRespRateLand.width = mLpSpO2Land.width;
            mLpParamRespRateLand.width = mLpParamSpO2Land.width;
            mLpParamRespRateLand.height = mLpParamSpO2Land.height;

            // The timeline spans only the trend column, not the value panels.
            mLpTimelineLand.width = mLpSpO2Land.width;
            
            // Re-setting the params makes sure every child holds the set for the current
            // orientation, even if the orientation changed since onFinishInflate.
            mDivider1.setLayoutParams(mLpDivider1Land);
            mSpO2.setLayoutParams(mLpSpO2Land);
            mParamSpO2.setLayoutParams(mLpParamSpO2Land);
            mDivider2.setLayoutParams(mLpDivider2Land);
            mPulseRate.setLayoutParams(mLpPulseRateLand);
            mParamPulseRate.setLayoutParams(mLpParamPulseRateLand);
            mDivider3.setLayoutParams(mLpDivider3Land);
            mRespRate.setLayoutParams(mLpRespRateLand);
            mParamRespRate.setLayoutParams(mLpParamRespRateLand);
            mTimeline.setLayoutParams(mLpTimelineLand);
            mLiveButton.setLayoutParams(mLpLiveButtonLand);
        }
        else {
            mDivider1.setVisibility(View.VISIBLE);
            mLpParamSpO2Port.width = (int)(w * ratio);
            mLpParamSpO2Port.height = (int)(mLpTimelinePort.height * 1.5f);
            mLpParamPulseRatePort.width = mLpParamSpO2Port.width;
            mLpParamPulseRatePort.height = mLpParamSpO2Port.height;
            mLpParamRespRatePort.width = mLpParamSpO2Port.width;
            mLpParamRespRatePort.height = mLpParamSpO2Port.height;

            mLpSpO2Port.width = w;
            mLpSpO2Port.height = (int)(ratio * (h - mLpTimelinePort.height - mLpDivider2Port.height
                    - mLpDivider1Port.height - mLpParamSpO2Port.height));
            mLpPulseRatePort.height = mLpSpO2Port.height;
            mLpPulseRatePort.width = mLpSpO2Port.width;

            mLpRespRatePort.height = mLpSpO2Port.height;
            mLpRespRatePort.width = mLpSpO2Port.width;

            mLpTimelinePort.width = mLpSpO2Port.width;
            mParamSpO2.setLayoutParams(mLpParamSpO2Port);
            mParamPulseRate.setLayoutParams(mLpParamPulseRatePort);
            mParamRespRate.setLayoutParams(mLpParamRespRatePort);
            mDivider1.setLayoutParams(mLpDivider1Port);
            mSpO2.setLayoutParams(mLpSpO2Port);
            mDivider2.setLayoutParams(mLpDivider2Port);
            mPulseRate.setLayoutParams(mLpPulseRatePort);
            mDivider3.setLayoutParams(mLpDivider3Port);
            mRespRate.setLayoutParams(mLpRespRatePort);
            mTimeline.setLayoutParams(mLpTimelinePort);
            mLiveButton.setLayoutParams(mLpLiveButtonPort);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        mParamSpO2 = findViewById(R.id.history_parameter_spo2);
        mParamPulseRate = findViewById(R.id.history_parameter_pr);
        mParamRespRate = findViewById(R.id.history_parameter_rrp);
        
        mSpO2 = findViewById(R.id.history_trend_spo2);
        mPulseRate = findViewById(R.id.history_trend_pr);
        mRespRate = findViewById(R.id.history_trend_rrp);

        mTimeline = findViewById(R.id.history_time_line);
        mDivider1 = findViewById(R.id.history_divider1);
        mDivider2 = findViewById(R.id.history_divider2);
        mDivider3 = findViewById(R.id.history_divider3);
        mLiveButton = findViewById(R.id.history_live_button);


        // Each panel is keyed by its own parameter type; two panels with the same type would leave
        // only the later one in the map.
        mParameterViews.put(mParamSpO2.mParamType, mParamSpO2);
        mParameterViews.put(mParamPulseRate.mParamType, mParamPulseRate);
        mParameterViews.put(mParamRespRate.mParamType, mParamRespRate);


        RelativeLayout.LayoutParams lpParamSpO2 = (RelativeLayout.LayoutParams)mParamSpO2.getLayoutParams();
        RelativeLayout.LayoutParams lpParamPulseRate = (RelativeLayout.LayoutParams)mParamPulseRate.getLayoutParams();
        RelativeLayout.LayoutParams lpParamRespRate = (RelativeLayout.LayoutParams) mParamRespRate.getLayoutParams();

        RelativeLayout.LayoutParams lpDivider1 = (RelativeLayout.LayoutParams)mDivider1.getLayoutParams();

        RelativeLayout.LayoutParams lpSpO2 = (RelativeLayout.LayoutParams)mSpO2.getLayoutParams();
        RelativeLayout.LayoutParams lpDivider2 = (RelativeLayout.LayoutParams) mDivider2.getLayoutParams();
        RelativeLayout.LayoutParams lpPulseRate = (RelativeLayout.LayoutParams)mPulseRate.getLayoutParams();
        RelativeLayout.LayoutParams lpDivider3 = (RelativeLayout.LayoutParams) mDivider3.getLayoutParams();
        RelativeLayout.LayoutParams lpRespRate = (RelativeLayout.LayoutParams) mRespRate.getLayoutParams();

        RelativeLayout.LayoutParams lpLegend = (RelativeLayout.LayoutParams)mTimeline.getLayoutParams();
        RelativeLayout.LayoutParams lpLiveButton = (RelativeLayout.LayoutParams)mLiveButton.getLayoutParams();

        // copied as margin params only, so the inflated layout rules are not carried over
        mLpParamSpO2Port = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamSpO2);
        mLpParamPulseRatePort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamPulseRate);
        mLpParamRespRatePort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamRespRate);

        mLpDivider1Port = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider1);

        mLpSpO2Port = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpSpO2);
        mLpDivider2Port = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider2);
        mLpPulseRatePort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpPulseRate);
        mLpDivider3Port = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider3);
        mLpRespRatePort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpRespRate);

        mLpTimelinePort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpLegend);
        mLpLiveButtonPort = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpLiveButton);

        mLpParamSpO2Land = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamSpO2);
        mLpParamPulseRateLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamPulseRate);
        mLpParamRespRateLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpParamRespRate);

        mLpDivider1Land = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider1);

        mLpSpO2Land = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpSpO2);
        mLpDivider2Land = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider2);
        mLpPulseRateLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpPulseRate);
        mLpDivider3Land = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpDivider3);
        mLpRespRateLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpRespRate);

        mLpTimelineLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpLegend);
        mLpLiveButtonLand = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) lpLiveButton);

        {
            // Portrait
            mLpParamSpO2Port.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpParamSpO2Port.addRule(ALIGN_PARENT_TOP, TRUE);

            mLpParamPulseRatePort.addRule(RIGHT_OF, mParamSpO2.getId());
            mLpParamPulseRatePort.addRule(ALIGN_PARENT_TOP, TRUE);

            mLpParamRespRatePort.addRule(ALIGN_PARENT_RIGHT, TRUE);
            mLpParamRespRatePort.addRule(ALIGN_PARENT_TOP, TRUE);

            mLpDivider1Port.addRule(BELOW, mParamSpO2.getId());

            mLpSpO2Port.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpSpO2Port.addRule(BELOW, mDivider1.getId());

            mLpDivider2Port.addRule(BELOW, mSpO2.getId());

            mLpPulseRatePort.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpPulseRatePort.addRule(BELOW, mDivider2.getId());

            mLpDivider3Port.addRule(BELOW, mPulseRate.getId());

            mLpRespRatePort.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpRespRatePort.addRule(BELOW, mDivider3.getId());

            // The timeline is pinned to the bottom; its height is set further down from the screen
            // width.
            mLpTimelinePort.addRule(ALIGN_PARENT_BOTTOM, TRUE);


            // The live button sits against the timeline's right edge, inset by 20 dp, and is
            // centered vertically in this layout.
            mLpLiveButtonPort.rightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LIVE_BUTTON_MARGIN, metrics));
            mLpLiveButtonPort.addRule(ALIGN_RIGHT, mTimeline.getId());
            mLpLiveButtonPort.addRule(CENTER_VERTICAL, TRUE);
        }
        {
            // Landscape
            mLpSpO2Land.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpSpO2Land.addRule(ALIGN_PARENT_TOP, TRUE);

            mLpParamSpO2Land.addRule(ALIGN_PARENT_RIGHT, TRUE);
            mLpParamSpO2Land.addRule(ALIGN_TOP, mSpO2.getId());

            mLpDivider2Land.addRule(BELOW, mSpO2.getId());

            mLpPulseRateLand.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpPulseRateLand.addRule(BELOW, mDivider2.getId());

            mLpParamPulseRateLand.addRule(ALIGN_PARENT_RIGHT, TRUE);
            mLpParamPulseRateLand.addRule(ALIGN_TOP, mPulseRate.getId());

            mLpDivider3Land.addRule(BELOW, mPulseRate.getId());

            mLpRespRateLand.addRule(ALIGN_PARENT_LEFT, TRUE);
            mLpRespRateLand.addRule(BELOW, mDivider3.getId());

            mLpParamRespRateLand.addRule(ALIGN_PARENT_RIGHT, TRUE);
            mLpParamRespRateLand.addRule(ALIGN_TOP, mRespRate.getId());

            mLpTimelineLand.addRule(ALIGN_PARENT_BOTTOM, TRUE);

            mLpLiveButtonLand.rightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LIVE_BUTTON_MARGIN, metrics));
            mLpLiveButtonLand.addRule(ALIGN_RIGHT, mTimeline.getId());
            mLpLiveButtonLand.addRule(CENTER_VERTICAL, TRUE);
        }

        final Configuration config = getResources().getConfiguration();

        // The same timeline height is used for both orientations, because it is based on the
        // smallest width, which does not change when the device is rotated.
        final float legendHeight = config.smallestScreenWidthDp * TIMELINE_HEIGHT_PERCENT;

        mLpTimelinePort.height = mLpTimelineLand.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                legendHeight,
                metrics);

        // First application of the params for the current orientation; sizes are filled in later
        // by onMeasure.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDivider1.setVisibility(View.GONE);
            mDivider1.setLayoutParams(mLpDivider1Land);
            mSpO2.setLayoutParams(mLpSpO2Land);
            mParamSpO2.setLayoutParams(mLpParamSpO2Land);
            mDivider2.setLayoutParams(mLpDivider2Land);
            mPulseRate.setLayoutParams(mLpPulseRateLand);
            mParamPulseRate.setLayoutParams(mLpParamPulseRateLand);
            mDivider3.setLayoutParams(mLpDivider3Land);
            mRespRate.setLayoutParams(mLpRespRateLand);
            mParamRespRate.setLayoutParams(mLpParamRespRateLand);
            mTimeline.setLayoutParams(mLpTimelineLand);
            mLiveButton.setLayoutParams(mLpLiveButtonLand);
        } else {
            mDivider1.setVisibility(View.VISIBLE);
            mParamSpO2.setLayoutParams(mLpParamSpO2Port);
            mParamPulseRate.setLayoutParams(mLpParamPulseRatePort);
            mParamRespRate.setLayoutParams(mLpParamRespRatePort);
            mDivider1.setLayoutParams(mLpDivider1Port);
            mSpO2.setLayoutParams(mLpSpO2Port);
            mDivider2.setLayoutParams(mLpDivider2Port);
            mPulseRate.setLayoutParams(mLpPulseRatePort);
            mDivider3.setLayoutParams(mLpDivider3Port);
            mRespRate.setLayoutParams(mLpRespRatePort);
            mTimeline.setLayoutParams(mLpTimelinePort);
            mLiveButton.setLayoutParams(mLpLiveButtonPort);
        }
        // Applies the RRp choice read in the constructor now that the children exist.
        toggleRespRateVisibility(mIsRRpVisible);
        super.onFinishInflate();
    }

    /**
     * Registers the panels with the protocol for each parameter it reports; removeListeners builds
     * the same map again so both calls cover the same bits.
     */
    public void addListeners(IProtocol listeners) {
        listeners.addParameterListeners(getListeners(listeners));
    }

    public void removeListeners(IProtocol listeners) {
        listeners.removeParameterListeners(getListeners(listeners));
    }

    /**
     * Maps each bit in the protocol's parameter list to the panel with that type; a bit with no
     * matching panel maps to null, because SparseArray.get returns null for a missing key.
     */
    public Map<Integer, IProtocol.NewValueListener> getListeners(IProtocol protocol) {
        ArrayList<Integer> parameters = protocol.getParameterList();
        Map<Integer, IProtocol.NewValueListener> listeners = new HashMap<>();
        for (Integer bit : parameters) {
            listeners.put(bit, mParameterViews.get(bit));
        }
        return listeners;
    }

    /**
     * Walks the map by index with keyAt, calling reset on every registered panel.
     */
    public void reset() {
        for (int i = 0; i < mParameterViews.size(); i++) {
            final int key = mParameterViews.keyAt(i);
            mParameterViews.get(key).reset();
        }
    }

    /**
     * A null protocol leaves the layout unchanged. Otherwise the RRp flag follows the protocol's
     * parameter list, and requestLayout makes onMeasure run again with the matching height ratio.
     */
    public void updateLayout(IProtocol protocol) {
        if ( protocol != null ) {
            mIsRRpVisible = protocol.getParameterList().contains(ParameterConst.PARAM_RRp);
            toggleRespRateVisibility(mIsRRpVisible);
            this.invalidate();
            this.requestLayout();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden RRp panel, trend and divider take no space in the
     * layout.
     */
    private void toggleRespRateVisibility(boolean isVisible) {
        mParamRespRate.setVisibility(isVisible? View.VISIBLE : View.GONE);
        mRespRate.setVisibility(isVisible? View.VISIBLE : View.GONE);
        mDivider3.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }
}
