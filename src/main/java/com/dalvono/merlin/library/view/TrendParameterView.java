/*
 * Shows one monitored parameter as a label with its unit, a formatted number and a small coloured
 * dot chosen by parameter type. initLayout builds the three children from the Parameter styled
 * attributes and adds them. updateUnitAndLabel composes the label text, and runs again on every
 * configuration change. onMeasure and onLayout both branch on the current orientation: landscape
 * stacks the value above a full-width label and hides the dot, while portrait pins the label to
 * the right edge with the value and then the dot to its left. updateView requests a new layout so
 * those positions follow the value's width.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvono.merlin.library.MerlinApplication;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;

import java.text.NumberFormat;

public class TrendParameterView extends ParameterView {
    public final static String TAG = TrendParameterView.class.getSimpleName();

    /**
     * Gap in dp between the dot and the value in portrait; converted to pixels once in
     * mParamIndicatorGap, e.g. 3 dp at density 2 gives 6 px.
     */
    public final static int PARAM_INDICATOR_GAP = 3;
    protected final int mParamIndicatorGap = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, PARAM_INDICATOR_GAP,
            getResources().getDisplayMetrics());

    protected ImageView mParamIndicator;
    protected String mUnit;
    protected String mLabel;

    public TrendParameterView(Context context) {
        this(context, null);
    }

    public TrendParameterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendParameterView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Parameter);

        MerlinApplication app = (MerlinApplication) context
                .getApplicationContext();
        // A type not handled by the switch below leaves the dot without an image; -1 is what is
        // used when the attribute is missing.
        mParamType = a.getInt(R.styleable.Parameter_paramType, -1);

        final int precision = a.getInt(R.styleable.Parameter_precision, 0);

        // Setting both minimum and maximum fraction digits to the same precision makes every value
        // show exactly that many decimals, e.g. precision 1 formats 12 as 12.0 and 12.34 as 12.3.
        mFormatter = NumberFormat.getNumberInstance();
        mFormatter.setMinimumFractionDigits(precision);
        mFormatter.setMaximumFractionDigits(precision);

        Resources res = context.getResources();
        final Configuration config = res.getConfiguration();
        DisplayMetrics metrics = res.getDisplayMetrics();

        mParamIndicator = new ImageView(context);
        switch (mParamType) {
            case ParameterConst.PARAM_RRp:
                mParamIndicator.setImageResource(R.drawable.dot_rrp);
                break;
            case ParameterConst.PARAM_PR:
                mParamIndicator.setImageResource(R.drawable.dot_pr);
                break;
            case ParameterConst.PARAM_SPO2:
                mParamIndicator.setImageResource(R.drawable.dot_spo2);
                break;
        }

        mTextLabel = new TextView(context);
        mTextLabel.setId(TEXT_LABEL_ID);
        mTextLabel.setTypeface(app.FRUTIGER_LIGHT);
        mTextLabel.setTextColor(TEXT_LABEL_COLOR);
        // Text size scales with the device's smallest width: 600 dp gives 24 dip and 360 dp gives
        // 14.4 dip.
        mTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.smallestScreenWidthDp * 0.04f);

        // updateUnitAndLabel reads both strings without checks, so a missing attribute reads as
        // empty. An empty unit shows the label alone.
        mUnit = a.getString(R.styleable.Parameter_unit);
        if (mUnit == null) mUnit = "";
        mLabel = a.getString(R.styleable.Parameter_label);
        if (mLabel == null) mLabel = "";
        // Needs mTextLabel to exist already, so this call must stay after the label is created.
        updateUnitAndLabel(config);

        mTextValue = new NumberView(context);
        mTextValue.setId(TEXT_VALUE_ID);
        mTextValue.setTypeface(app.FRUTIGER_OTS);
        mTextValue.setColor(TEXT_VALUE_COLOR);
        // Starts with the dash_dash placeholder string until a value is set.
        mTextValue.setText(res.getString(R.string.dash_dash));
        // Used as top and bottom padding, e.g. 600 dp gives 12 dp each side.
        int verticalPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, config.smallestScreenWidthDp * 0.02f,
                metrics);
        mTextValue.setPadding(0, verticalPadding, 0, verticalPadding);

        a.recycle();

        // Children are added as label, value, dot; onMeasure and onLayout reach each child through
        // its field rather than by index.
        this.addView(mTextLabel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(mTextValue, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addView(mParamIndicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateUnitAndLabel(newConfig);
    }

    /**
     * With a unit, landscape gives one line "unit label" and portrait puts the label above the
     * unit, e.g. unit "bpm" and label "PR" give "bpm PR" or "PR" over "bpm". Without a unit only
     * the label is shown. The label is parsed as HTML in every branch, so it may carry markup.
     */
    protected void updateUnitAndLabel(Configuration config) {
        if (mUnit.length() > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sb.append(mUnit);
                sb.append(" ");
                sb.append(Html.fromHtml(mLabel));
            } else {
                sb.append(Html.fromHtml(mLabel));
                sb.append("\n");
                sb.append(mUnit);
            }
            mTextLabel.setText(sb);
        } else {
            mTextLabel.setText(Html.fromHtml(mLabel));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int h = MeasureSpec.getSize(heightMeasureSpec);
        final int w = MeasureSpec.getSize(widthMeasureSpec);

        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mParamIndicator.setVisibility(GONE);
            mTextValue.setGravity(Gravity.CENTER_HORIZONTAL);
            mTextLabel.setGravity(Gravity.CENTER_HORIZONTAL);

            // measure TextLabel width
            int w1 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int h1 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
            mTextLabel.measure(w1, h1);

            // use the rest to mTextValue
            int w2 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            // The value gets exactly the height left below the label, e.g. h 200 with a 50 px
            // label leaves 150 px.
            int h2 = MeasureSpec.makeMeasureSpec(h - mTextLabel.getMeasuredHeight(),
                    MeasureSpec.EXACTLY);
            mTextValue.measure(w2, h2);
        } else {
            mParamIndicator.setVisibility(VISIBLE);
            mTextValue.setGravity(Gravity.RIGHT);
            mTextLabel.setGravity(Gravity.LEFT);

            // measure TextLabel width
            int w1 = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
            int h1 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
            mTextLabel.measure(w1, h1);

            // use the rest to mTextValue
            int w2 = MeasureSpec.makeMeasureSpec(w - mTextLabel.getMeasuredWidth(), MeasureSpec.AT_MOST);
            int h2 = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            mTextValue.measure(w2, h2);

            // The dot is a square a fifth of the height: h 100 gives 20 x 20 px.
            final int indicatorSize = h / 5;
            w1 = MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY);
            h1 = MeasureSpec.makeMeasureSpec(indicatorSize, MeasureSpec.EXACTLY);
            mParamIndicator.measure(w1, h1);
        }

        final int minH = getSuggestedMinimumHeight();
        final int minW = getSuggestedMinimumWidth();
        setMeasuredDimension(getDefaultSize(minW, widthMeasureSpec),
                getDefaultSize(minH, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Configuration config = getResources().getConfiguration();
        int w = r - l;
        int h = b - t;

        int orientation = config.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // layout label
            mTextLabel.layout(0, mTextValue.getMeasuredHeight(), w, h);
            // layout value
            mTextValue.layout(0, 0, w, mTextValue.getMeasuredHeight());
        } else {
            // layout label
            l = w - mTextLabel.getMeasuredWidth();
            t = (h - mTextLabel.getMeasuredHeight()) / 2;
            b = (mTextLabel.getMeasuredHeight() + h) / 2;

            mTextLabel.layout(l, t, w, b);

            // layout value
            l = l - mTextValue.getMeasuredWidth();
            t = 0;
            mTextValue.layout(l, t, l + mTextValue.getMeasuredWidth(), h);

            // layout param type icon
            t = (h - mParamIndicator.getMeasuredHeight()) / 2;
            r = l - mParamIndicatorGap;
            l = r - mParamIndicator.getMeasuredWidth();
            b = t + mParamIndicator.getMeasuredHeight();

            mParamIndicator.layout(l, t, r, b);
        }
    }

    @Override
    protected void updateView() {
        super.updateView();
        // A new number can change the value's measured width, which in portrait moves both the
        // value and the dot, so a fresh layout pass is needed.
        requestLayout();
        mParamIndicator.invalidate();
    }
}
