/*
 * Renders the Pleth and SigIq traces on an OpenGL surface. Each value pair from newValue is
 * appended to both traces, and a render is requested every second pair. updateSamplingRate adds
 * the traces to the surface, clearSurface removes them and resetSurface empties their data;
 * orientation changes are passed to both.
 */
package com.dalvono.merlin.library.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.dalvono.harrier.library.classes.IProtocol;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.opengl.MRenderer;
import com.dalvono.merlin.library.opengl.Pleth;
import com.dalvono.merlin.library.opengl.SigIq;

public class WaveformView extends MGLSurfaceView implements IProtocol.NewWaveValueListener {
    /**
     * SigIq is plotted on 0 to 1, and Pleth across the full signed 16-bit short range.
     */
    private static final float SIG_IQ_MIN = 0;
    private static final float SIG_IQ_MAX = 1;
    private static final float PLETH_MIN = Short.MIN_VALUE;
    private static final float PLETH_MAX = Short.MAX_VALUE;
    private static final int DEFERRED_REQUEST_CNT = 2;
    public static final float LINE_WIDTH = 3.0f;
    public static final int BAR_WIDTH = 100;
    public static final int DEFAULT_SAMPLING_RATE = 16;
    public static final int DURATION_PORTRAIT = 5625;
    public static final int DURATION_LANDSCAPE = 10000;
    private Pleth mPleth;
    private SigIq mSigIq;
    private int mDeferredRequestCnt = DEFERRED_REQUEST_CNT;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 100 dp converted to pixels, e.g. 200 px at a density of 2.
        final int barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BAR_WIDTH, metrics);

        mPleth = new Pleth(barWidth, PLETH_MIN, PLETH_MAX, DEFAULT_SAMPLING_RATE);
        mSigIq = new SigIq(barWidth, SIG_IQ_MIN, SIG_IQ_MAX, DEFAULT_SAMPLING_RATE);

        // Sets the starting orientation; later changes arrive through onConfigurationChanged.
        mPleth.setOrientation(getResources().getConfiguration().orientation);
        mSigIq.setOrientation(getResources().getConfiguration().orientation);
    }

    @Override public void reset() {
    }

    @Override protected MRenderer createRenderer() {
        return new MRenderer(getContext().getResources().getColor(R.color.waveform_bg));
    }

    @Override public void newValue(long time, float pleth, float sigIq) {

        mPleth.newValue(time, pleth);
        mSigIq.newValue(time, sigIq);

        // request a render only once every DEFERRED_REQUEST_CNT values
        mDeferredRequestCnt--;
        // The counter goes 2 to 1 with no render, then 1 to 0, which renders and resets it to 2.
        if (mDeferredRequestCnt <= 0) {
            mDeferredRequestCnt = DEFERRED_REQUEST_CNT;
            requestRender();
        }
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        mPleth.setOrientation(newConfig.orientation);
        mSigIq.setOrientation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    public void updateSamplingRate(int samplingRate) {
        mPleth.setSamplingInterval(samplingRate);
        mSigIq.setSamplingInterval(samplingRate);
        // The traces are added to the surface here, not in the constructor, so nothing is drawn
        // until a sampling rate is set.
        addGlObject(mPleth);
        addGlObject(mSigIq);
    }

    /**
     * Removes the traces from the surface; updateSamplingRate adds them back.
     */
    public void clearSurface() {
        clearGlObject();
        requestRender();
    }

    /**
     * Clears the sample data but keeps the traces on the surface.
     */
    public void resetSurface() {
        mPleth.reset();
        mSigIq.reset();
        requestRender();
    }
}
