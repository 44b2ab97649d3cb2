/*
 * Splits this layout's height among three children: the waveform and sensor status views each get
 * the same fractional height, and the parameter layout gets what is left. The child references are
 * looked up by id in onFinishInflate, so onMeasure relies on inflation having finished and on all
 * three ids being present in the inflated content. Each child must carry
 * RelativeLayout.LayoutParams, or the casts in onMeasure throw ClassCastException.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvono.merlin.library.R;

public class HomeLayout extends RelativeLayout {

    public static final String TAG = "HomeLayout";

    private WaveformView mWaveformGLView;
    private View mSensorStatusView;
    private ParameterLayout mParamLayout;

    public HomeLayout(Context context) {
        this(context, null);
    }

    public HomeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives the waveform and sensor status views a fraction of the height
     * (R.fraction.waveform_height); the parameter layout gets the rest.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Resources resources = getResources();
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // getFraction with base 1 returns the bare fraction, and the cast truncates. For example,
        // a 30% fraction and a height of 1000 give 300, which leaves 700 for the parameter layout.
        int waveformHeight = (int) (resources.getFraction(R.fraction.waveform_height, 1, 1) * height);

        RelativeLayout.LayoutParams lp;

        lp = (RelativeLayout.LayoutParams) mWaveformGLView.getLayoutParams();
        lp.height = waveformHeight;
        mWaveformGLView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mSensorStatusView.getLayoutParams();
        lp.height = waveformHeight;
        mSensorStatusView.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) mParamLayout.getLayoutParams();
        lp.height = height - waveformHeight;
        mParamLayout.setLayoutParams(lp);

        // The children's heights are written before super.onMeasure, so RelativeLayout measures
        // them with the new values in the same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        mWaveformGLView = findViewById(R.id.waveform);
        mSensorStatusView = findViewById(R.id.sensorStatus);
        mParamLayout = findViewById(R.id.paramLayout);
        super.onFinishInflate();
    }
}
