/*
 * Draws a scrolling bar chart of positive readings as GL line segments, keeping separate slot
 * rings for landscape and portrait so each orientation has its own history. newValue writes a
 * reading into the current slot of both rings, rebuilds both vertex buffers from the sparse slot
 * maps, and advances both write positions, wrapping at the slot count. onDraw picks the ring for
 * the current orientation and draws as many vertices as that buffer's position marks. The
 * synchronized methods share the instance lock, so a draw never sees a buffer halfway through a
 * rebuild.
 */
package com.dalvono.merlin.library.opengl;

import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.util.SparseArray;

import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.view.WaveformView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SigIq extends GLObject {

    private static final String TAG = "SigIq";

    public static final int VERTEX_SIZE = 2; // 2D

    // maximum SigIQ for landscape orientation
    private static final int MAX_SIG_IQ_LANDSCAPE = 40;

    // maximum SigIQ for portrait orientation
    private static final int MAX_SIG_IQ_PORTRAIT = 22;

    // maximum BPM
    private static final int MAX_BPM = 240;

    // 71% of height
    private static final float TOP_MARGIN_PERCENT = 0.71f;

    // 4% of height
    private static final float BOTTOM_MARGIN_PERCENT = 0.04f;

    // 25% of height
    private static final float HEIGHT_PERCENT = 1.0f - TOP_MARGIN_PERCENT - BOTTOM_MARGIN_PERCENT;

    /**
     * Maps slot index to reading, with one map per orientation; only slots holding a positive
     * reading have an entry, so rebuild emits exactly one bar per entry.
     */
    protected SparseArray<Float> mDataLandscape = new SparseArray<>();
    protected SparseArray<Float> mDataPortrait = new SparseArray<>();

    /**
     * Only mRange is used later, to scale bar heights in updateMatrix.
     */
    protected final float mRange;
    protected final float mMinValue, mMaxValue;

    // Buffers with vertices to draw
    protected FloatBuffer mPointsLandscape, mPointsPortrait;

    protected float[] mPointsData;

    // Most recent position in the buffer
    protected int mPosLandscape = 0;
    /**
     * Next slot that newValue writes, from 0 to the slot count minus 1; onDraw also uses it as the
     * start of the fade.
     */
    protected int mPosPortrait = 0;

    // Quantity of samples to represent
    protected int mSampleLandscape;
    /**
     * Slot counts are the view's duration divided by the sampling interval using integer division,
     * e.g. a duration of 10000 and an interval of 250 gives 40 slots; an interval of 0 throws
     * ArithmeticException.
     */
    protected int mSamplePortrait;

    protected final int mBarWidth;


    /**
     * allocatePoints must run before reset, because reset writes the baseline into both buffers.
     */
    public SigIq(int barWidth, float minValue, float maxValue, int samplingInterval) {

        mMinValue = minValue;
        mMaxValue = maxValue;
        mRange = mMaxValue - mMinValue;

        mSampleLandscape = WaveformView.DURATION_LANDSCAPE / samplingInterval;
        mSamplePortrait = WaveformView.DURATION_PORTRAIT / samplingInterval;

        allocatePoints();

        mPointsData = new float[VERTEX_SIZE];

        mBarWidth = barWidth;

        reset();

        mVertexShader = VertexShader.WAVEFORM;

        mFragmentShader = FragmentShader.WAVEFORM;
    }

    // Each line takes 4 floats: the baseline plus one bar for every slot.
    private void allocatePoints() {
        // Capacity covers one baseline segment plus up to one bar per slot, at 4 floats each, so
        // 40 slots need 164 floats; keys stay below the slot count, so rebuild cannot write past
        // it.
        mPointsLandscape = ByteBuffer.allocateDirect((mSampleLandscape + 1) * 4 * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPointsPortrait = ByteBuffer.allocateDirect((mSamplePortrait + 1) * 4 * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }

    /**
     * Changing the interval resizes both rings, so reset drops every stored reading and the matrix
     * is recomputed for the new slot count; the old buffers are replaced, not resized.
     */
    public synchronized void setSamplingInterval(int samplingInterval) {

        mSampleLandscape = WaveformView.DURATION_LANDSCAPE / samplingInterval;
        mSamplePortrait = WaveformView.DURATION_PORTRAIT / samplingInterval;
        allocatePoints();
        reset();
        updateMatrix();
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 unused, int width, int height) {

        // The model matrix depends on the orientation and slot count, so it is recomputed whenever
        // the surface changes.
        updateMatrix();
    }

    @Override
    public synchronized void onDraw(float[] vpMatrix) {

        super.onDraw(vpMatrix);

        // A program id of 0 means there is no usable program, so the frame is skipped.
        if (mProgram == 0) {

            return;
        }

        GLES20.glUseProgram(mProgram);
        MRenderer.checkGlError("glUseProgram");

        // Alpha blending lets partly transparent fragments, such as the fade, mix with what is
        // already drawn.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        Matrix.multiplyMM(mMVPMatrix, 0, mMMatrix, 0, vpMatrix, 0);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        MRenderer.checkGlError("glUniformMatrix4fv", mProgram);

        final int pos = mOrientation ==
                Configuration.ORIENTATION_LANDSCAPE
                ? mPosLandscape : mPosPortrait;
        final int sample = mOrientation ==
                Configuration.ORIENTATION_LANDSCAPE
                ? mSampleLandscape : mSamplePortrait;

        // The fade starts just past the slot written last, at the oldest slot, which newValue
        // writes next, so the newest bar stays fully drawn.
        GLES20.glUniform1f(mBarBeginHandle, pos);
        MRenderer.checkGlError("glUniform1f", mProgram);
        GLES20.glUniform1f(mBarWidthHandle, 100.0f);
        MRenderer.checkGlError("glUniform1f", mProgram);

        // The fade spans 100 slots and wraps past the ring's end: with 300 slots and pos 250, end
        // is 50.
        int end = pos + 100;
        if (end > sample)
            end -= sample;
        GLES20.glUniform1f(mBarEndHandle, end);
        MRenderer.checkGlError("glUniform1f", mProgram);

        GLES20.glLineWidth(WaveformView.LINE_WIDTH);
        MRenderer.checkGlError("glLineWidth");

        FloatBuffer points =
                mOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? mPointsLandscape
                : mPointsPortrait;

        // A read-only view rewound to 0 feeds GL from the start without moving the real buffer's
        // position, which still marks how many floats are valid.
        GLES20.glVertexAttribPointer(
                mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * FLOAT_SIZE_BYTES,
                points.asReadOnlyBuffer().position(0));
        MRenderer.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glEnableVertexAttribArray");

        // GL_LINES pairs consecutive vertices: the first pair is the baseline and each later pair
        // is one vertical bar; the count comes from where the last rebuild or reset stopped
        // writing.
        GLES20.glDrawArrays(
                GLES20.GL_LINES, 0, points.position() / VERTEX_SIZE);
        MRenderer.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glDisableVertexAttribArray");

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public synchronized void newValue(long timestamp, float value) {

        if (MerlinActivity.VERBOSE) {
            Log.d(TAG, "newValue() value: " + value);
        }

        boolean needUpdateL;
        boolean needUpdateP;

        // Only positive readings become bars; a zero or negative reading clears the slot, erasing
        // the bar left from the previous lap, and skips the bar rewrite when there was nothing to
        // erase.
        if (value > 0.0f) {

            mDataLandscape.put(mPosLandscape, value);
            mDataPortrait.put(mPosPortrait, value);

            needUpdateL = true;
            needUpdateP = true;
        } else {

            int idx = mDataLandscape.indexOfKey(mPosLandscape);
            if (idx >= 0) {

                mDataLandscape.removeAt(idx);
                needUpdateL = true;
            } else
                needUpdateL = false;

            idx = mDataPortrait.indexOfKey(mPosPortrait);
            if (idx >= 0) {

                mDataPortrait.removeAt(idx);
                needUpdateP = true;
            } else
                needUpdateP = false;
        }

        // Both rings are rewritten on every call because each has its own slot positions; a ring
        // with no change only gets its baseline refreshed.
        rebuild(true, needUpdateL);
        rebuild(false, needUpdateP);

        // Wraps at the slot count, e.g. with 3 slots the positions run 0, 1, 2, 0.
        if (++mPosLandscape >= mSampleLandscape) {
            mPosLandscape = 0;
        }

        if (++mPosPortrait >= mSamplePortrait) {
            mPosPortrait = 0;
        }
    }

    /**
     * Writes the baseline from slot 0 to the last slot, then, if asked, one two-vertex bar per
     * stored slot in key order; otherwise it restores the old position so the previous bars stay
     * in the draw count.
     */
    private void rebuild(boolean landscape, boolean rebuild) {

        FloatBuffer points = landscape ? mPointsLandscape : mPointsPortrait;
        SparseArray<Float> data = landscape ? mDataLandscape : mDataPortrait;
        final int sample = landscape ? mSampleLandscape : mSamplePortrait;
        final int position = points.position();

        points.rewind();

        points.put(0.0f);
        points.put(0.0f);
        points.put(sample - 1);
        points.put(0.0f);

        if (rebuild) {

            final int size = data.size();
            for (int i = 0; i < size; i++) {

                final int key = data.keyAt(i);
                final float value = data.get(key);

                points.put(key);
                points.put(0.0f);

                points.put(key);
                points.put(value);
            }
        } else
            points.position(position);
    }

    /**
     * After reset only the baseline's 4 floats are written, so onDraw draws that single segment
     * until newValue adds bars.
     */
    public synchronized void reset() {

        mPosLandscape = mPosPortrait = 0;

        mDataLandscape.clear();
        mDataPortrait.clear();

        mPointsLandscape.rewind();
        mPointsPortrait.rewind();

        final float[] point = {0.0f, 0.0f, 0, 0.0f};

        point[2] = mSampleLandscape - 1;
        mPointsLandscape.put(point);

        point[2] = mSamplePortrait - 1;
        mPointsPortrait.put(point);
    }

    // Shader variables
    protected int mBarBeginHandle;
    protected int mBarWidthHandle;
    protected int mBarEndHandle;

    @Override
    protected void prepareProgram() {

        super.prepareProgram();

        // A name the linked program lacks yields location -1, and GL ignores glUniform1f calls at
        // -1, so a missing uniform fails quietly.
        mBarBeginHandle = GLES20.glGetUniformLocation(mProgram, "uniBarBegin");
        MRenderer.checkGlError("glGetUniformLocation");
        mBarWidthHandle = GLES20.glGetUniformLocation(mProgram, "uniBarWidth");
        MRenderer.checkGlError("glGetUniformLocation");
        mBarEndHandle = GLES20.glGetUniformLocation(mProgram, "uniBarEnd");
        MRenderer.checkGlError("glGetUniformLocation");
    }

    /**
     * Maps slot index x to 2x/max - (max-1)/max, so with 40 slots, slot 0 lands at -0.975 and slot
     * 39 at 0.975, centering each slot in a column 2/max wide. y becomes value * 0.5 / mRange -
     * 0.96, so a reading equal to mRange rises half a clip unit above the baseline; z is flattened
     * to 0.
     */
    @Override
    public void updateMatrix() {

        Matrix.setIdentityM(mMMatrix, 0);

        final float max = (mOrientation == Configuration.ORIENTATION_LANDSCAPE
                        ? mSampleLandscape : mSamplePortrait);

        Matrix.translateM(
                mMMatrix,
                0,
                -(max - 1.0f) / max,
                -0.96f,
                0.0f);

        Matrix.scaleM(
                mMMatrix,
                0,
                2.0f / max,
                HEIGHT_PERCENT * 2.0f / mRange,
                0.0f);
    }
}
