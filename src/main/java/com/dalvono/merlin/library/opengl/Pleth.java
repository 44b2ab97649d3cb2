/*
 * Draws a scrolling waveform held in ring buffers. newValue clips each reading to the nominal
 * min..max, maps it to viewport units, widens or narrows the autoscaled vertical range, and writes
 * a (slot index, value) pair into a landscape buffer and a portrait buffer of different lengths.
 * onDraw draws whichever buffer matches the current orientation, using updateMatrix to turn slot
 * indices and the autoscaled range into clip space. The shader fades the oldest slots through
 * three uniforms looked up in prepareProgram. The methods that change the buffers or the scale,
 * and onDraw, are synchronized because they all share that state.
 */
package com.dalvono.merlin.library.opengl;

import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.utility.IOUtil;
import com.dalvono.merlin.library.view.WaveformView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Pleth extends GLObject {
	private static final String TAG = "Pleth";

	private static final float VIEWPORT_MIN = -1.0f;
    private static final float VIEWPORT_MAX = 1.0f;
    protected static final float AUTOSCALE_PADDING = 0.05f;

	public static final int VERTEX_SIZE = 2;

    static private final float HEIGHT_PERCENT = 0.96000004f;
    static private final float TOP_MARGIN_PERCENT = 0.02f;
    static private final float BOTTOM_MARGIN_PERCENT = 0.02f;

    /**
     * Lowest and highest values seen so far, after mapping and negation; both start at 0, so the
     * seen span always includes 0.
     */
    private float mSeenMin;
    private float mSeenMax;
    
    /**
     * The seen span plus padding; updateMatrix fits this span to the view height.
     */
    private float mScaledMin;
    private float mScaledMax;

    protected float mMinValue = 0;
    protected float mMaxValue = 0;

	protected final float mRange;
    
    protected final int mBarWidth;

    /**
     * Each ring holds (slot, value) float pairs; its position is the next slot to write, and
     * onDraw also uses it as the start of the fade.
     */
    protected FloatBuffer mPointsLandscape;
    protected FloatBuffer mPointsPortrait;

    /**
     * Number of slots in each ring, derived from the view durations in setSamplingInterval.
     */
    protected int mSampleLandscape;
    protected int mSamplePortrait;

	protected float[] mPointsData;

    protected int mBarBeginHandle;
    protected int mBarWidthHandle;
    protected int mBarEndHandle;

    public Pleth(int fadeLength, float min, float max, int samplingInterval) {
        mVertexShader = VertexShader.WAVEFORM;

        mFragmentShader = FragmentShader.WAVEFORM;
        
        mMinValue = min;
        mMaxValue = max;
        mScaledMax = mMaxValue;
        mScaledMin = mMinValue;
        mRange = max - min;
        
        setSamplingInterval(samplingInterval);

        mPointsData = new float[VERTEX_SIZE];

        mBarWidth = fadeLength;
    }

    /**
     * Update sampling interval
     * 
     * @param samplingInterval the sampling interval
     */
    public synchronized void setSamplingInterval(int samplingInterval) {
        // Slot counts use integer division of the view duration by the interval, so an interval of
        // 0 throws ArithmeticException.
        mSampleLandscape = WaveformView.DURATION_LANDSCAPE / samplingInterval;
        mSamplePortrait = WaveformView.DURATION_PORTRAIT / samplingInterval;
        
        // Each slot takes VERTEX_SIZE floats of 4 bytes, so the size is slots * 8 bytes; direct
        // native-order buffers are what glVertexAttribPointer reads.
        mPointsLandscape = ByteBuffer.allocateDirect(mSampleLandscape * VERTEX_SIZE * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPointsPortrait = ByteBuffer.allocateDirect(mSamplePortrait * VERTEX_SIZE * Float.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        
        // The new buffers must be filled by reset before drawing, and updateMatrix must then pick
        // up the new slot count for the x scale.
        reset();
        
        updateMatrix();
    }
    
    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // A change of orientation changes which slot count the x scale in updateMatrix uses.
        updateMatrix();
    }

    @Override
    public synchronized void onDraw(float[] pMatrix) {
        super.onDraw(pMatrix);

        if (mProgram == 0) {
            return;
        }

        GLES20.glUseProgram(mProgram);
        MRenderer.checkGlError("glUseProgram");

    	// Blending lets the alpha fade that the shader applies inside the bar show through.
    	GLES20.glEnable(GLES20.GL_BLEND);
    	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Matrix.multiplyMM(mMVPMatrix, 0, mMMatrix, 0, pMatrix, 0);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        MRenderer.checkGlError("glUniformMatrix4fv", mProgram);

        FloatBuffer points;
        int count;
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        		points = mPointsLandscape;
        } else {
        	points = mPointsPortrait;
        }
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
    		count = mSampleLandscape;
        } else {
        	count = mSamplePortrait;
        }
        
        // The write position marks the oldest slot, which newValue overwrites next. The fade
        // starts there, so the newest sample, beginIndex - 1, stays fully drawn.
        int beginIndex = points.position() / VERTEX_SIZE;
        GLES20.glUniform1f(mBarBeginHandle, beginIndex);
        MRenderer.checkGlError("glUniform1f", mProgram);
        GLES20.glUniform1f(mBarWidthHandle, 100.0f);
        MRenderer.checkGlError("glUniform1f", mProgram);

        // The bar covers the 100 oldest slots, wrapped at the end. With 625 slots and
        // beginIndex 600 the end is 75, which the shader takes as its begin > end case. Inside the
        // bar alpha rises from 0 to 1; outside it stays 1.
        int endIndex = beginIndex + 100;
        if (endIndex > count) {
        	endIndex -= count;
        }
        GLES20.glUniform1f(mBarEndHandle, endIndex);
        MRenderer.checkGlError("glUniform1f", mProgram);

        GLES20.glLineWidth(WaveformView.LINE_WIDTH);
        MRenderer.checkGlError("glLineWidth");

        // A read-only view at position 0 hands GL the data from slot 0 without moving the write
        // position that newValue relies on; the stride is 2 floats, or 8 bytes.
        GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * Float.SIZE / Byte.SIZE, points.asReadOnlyBuffer().position(0));
        MRenderer.checkGlError("glVertexAttribPointer");
        
        GLES20.glEnableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glEnableVertexAttribArray");
        
        // Two strips split at the write position, so the newest sample at beginIndex - 1 is never
        // joined to the oldest at beginIndex; when beginIndex is 0 the first strip is empty.
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, beginIndex);
        GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, beginIndex, count - beginIndex);
        MRenderer.checkGlError("glDrawArrays");
        
        GLES20.glDisableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glDisableVertexAttribArray");
        
    	GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Accept new value to draw on the waveform and update the matrix accordingly
     * 
     * @param ts the timestamp of the value
     * @param value the value to draw
     */
    public synchronized void newValue(long ts, float value) {
    	if (MerlinActivity.VERBOSE) {
    		Log.d(TAG, "newValue() value: " + value);
    	}

    	// Keeps the previous bounds, so updateMatrix runs at the end only when the scale actually
    	// moved.
    	float min = mScaledMin;
    	float max = mScaledMax;

    	/* 
    	 * clipping, value might be out of supported range sometimes
    	 * clip the value to nominal range then scale with min, max to -1, 1 */
    	if (value > mMaxValue) {
    		value = Math.min(value, mMaxValue);
    	}
    	if (value < mMinValue) {
    		value = Math.max(value, mMinValue);
    	}
    	// The mapped value is negated, and the seen range and autoscale below all work on this
    	// negated value.
    	value = IOUtil.scaleFloat(value, mMinValue, mMaxValue, VIEWPORT_MIN, VIEWPORT_MAX) * -1.0f;

    	if (mSeenMin > value) {
    		mSeenMin = value;
    	}
    	if (mSeenMax < value) {
    		mSeenMax = value;
    	}
    	
    	// A single repeated value would give zero height, and updateMatrix divides by the height,
    	// so in that case the padding comes from the nominal range instead.
    	if (mSeenMin == mSeenMax) {
        	mScaledMin = mSeenMin;
        	mScaledMax = mSeenMax;
        	float padding = AUTOSCALE_PADDING * (mMaxValue - mMinValue);
        	mScaledMin -= padding;
        	mScaledMax += padding;
    	} else {
            mScaledMin = mSeenMin;
            mScaledMax = mSeenMax;
            // For example, a seen span of -0.4..0.6 is padded by 0.05 to give -0.45..0.65.
            float padding = AUTOSCALE_PADDING * (mSeenMax - mSeenMin);
            mScaledMin -= padding;
            mScaledMax += padding;
    	}
    	
    	if (max != mScaledMax || min != mScaledMin) {
    		updateMatrix();
    	}
    	
    	// x is the slot index. Once fewer than VERTEX_SIZE floats remain the ring is full, so the
    	// write wraps to slot 0: with 625 slots, writing slot 624 ends at position 1250, and the
    	// next value goes to slot 0.
    	mPointsData[0] = mPointsLandscape.position() / VERTEX_SIZE;
    	mPointsData[1] = value;
    	if (mPointsLandscape.remaining() < VERTEX_SIZE) {
    		mPointsLandscape.rewind();
    		mPointsData[0] = 0.0f;
    	}
    	mPointsLandscape.put(mPointsData);

    	// Uses the same y but its own slot index, because the portrait ring has a different length
    	// and wraps on its own.
    	mPointsData[0] = mPointsPortrait.position() / VERTEX_SIZE;
    	if (mPointsPortrait.remaining() < VERTEX_SIZE) {
    		mPointsPortrait.rewind();
    		mPointsData[0] = 0.0f;
    	}
    	mPointsPortrait.put(mPointsData);
    }
    
    /**
     * Refills every slot with x = index and y = 0 and leaves both positions at 0, so drawing shows
     * a flat line and the next sample goes to slot 0.
     */
    public synchronized void reset() {
    	mPointsLandscape.rewind();
        for (int i = 0; i < mSampleLandscape; i++) {
        	mPointsLandscape.put(i);
        	mPointsLandscape.put(0);
        }
    	mPointsLandscape.rewind();

        mPointsPortrait.rewind();
        for (int i = 0; i < mSamplePortrait; i++) {
        	mPointsPortrait.put(i);
        	mPointsPortrait.put(0);
        }
    	mPointsPortrait.rewind();
    }

    @Override
    protected void prepareProgram() {
        super.prepareProgram();

        // These names must match the waveform shader; an unknown name yields -1, and glUniform
        // calls with -1 are ignored.
        mBarBeginHandle = GLES20.glGetUniformLocation(mProgram, "uniBarBegin");
        MRenderer.checkGlError("glGetUniformLocation");
        mBarWidthHandle = GLES20.glGetUniformLocation(mProgram, "uniBarWidth");
        MRenderer.checkGlError("glGetUniformLocation");
        mBarEndHandle = GLES20.glGetUniformLocation(mProgram, "uniBarEnd");
        MRenderer.checkGlError("glGetUniformLocation");
    }

    @Override
    public void updateMatrix() {
        // The model matrix is translate times scale, so x = 2i/sample - (sample-1)/sample. This
        // places slot 0 and slot sample-1 half a slot inside -1 and 1; for 625 slots they sit at
        // ±0.9984.
        float height = (mScaledMax - mScaledMin);

        Matrix.setIdentityM(mMMatrix, 0);

        float sample = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mSampleLandscape : mSamplePortrait;
        Matrix.translateM(mMMatrix, 0, -(sample - 1.0f) / sample, (-mScaledMin * 2.0f / height) - 1.0f, 0);
        // The y scale fits the padded span mScaledMax - mScaledMin into 1.968 of the 2 clip units.
        Matrix.scaleM(mMMatrix, 0, 2.0f / sample, 1.968f / height, 0);
    }
}
