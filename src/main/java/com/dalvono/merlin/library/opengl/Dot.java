package com.dalvono.merlin.library.opengl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.constant.TrendConst;
import com.dalvono.merlin.library.trend.CurrentDot;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A dot class
 */
public class Dot extends GLObject {
    public static final String TAG = "Dot";

    protected final int mParamType; // parameter type id
    protected final float mDotRadious; //radious of dot
    protected final float mMaxRange; // range value of max and min
    protected long mViewingBegin;
    protected long mViewingDuration;
    protected float mMax;
    protected float mMin;
    protected float mWidth;
    protected float mHeight;
    protected int mColorHandle;
    protected final float mRed;

    protected final float mGreen;
    protected final float mBlue;

    protected CurrentDot mDot; // current dot points

    public static final int VERTEX_SIZE = 3; // vertex size

    /**
     * Constructor of Dot
     *
     * @param paramType parameter type
     * @param dotRadious dot radius
     */
    public Dot(int paramType, float dotRadious) {
        super();

        this.mDotRadious = dotRadious;

        // Only xy of each vertex is positioned and depth is fixed at 0.6. The vertex z goes to the
        // fragment shader untouched, where it picks the shading.
        mVertexShader = VertexShader.DOT;
        mFragmentShader = FragmentShader.DOT;

        mViewingBegin = 0;
        mViewingDuration = 0;

        mParamType = paramType;
        mWidth = 2f;
        mHeight = 2f;

        // Span of the parameter's configured max minus min, fixed at construction.
        mMaxRange = ParameterConst.PARAM_TO_MAX.get(paramType).floatValue()
                - ParameterConst.PARAM_TO_MIN.get(paramType).floatValue();

        // Color channels are scaled from 0..255 to the 0..1 range GL uniforms use, e.g. 255 gives
        // 1.0 and 128 gives about 0.502.
        final int paramColor = TrendConst.TREND_COLOR.get(paramType);
        mRed = Color.red(paramColor) / 255.0f;
        mGreen = Color.green(paramColor) / 255.0f;
        mBlue = Color.blue(paramColor) / 255.0f;
    }

    /**
     * Sets a dot
     *
     * @param dot a dot
     */
    public void setDot(CurrentDot dot) {
        // A null dot is ignored, so the last dot set stays drawn.
        if (dot != null) {
            mDot = dot;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.dalvono.merlin.library.opengl.GLObject#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        // Pixel size of the surface, used by updateMatrix to keep the dot radius in pixels. Both
        // default to 2 before the first surface change.
        mWidth = width;
        mHeight = height;
    }

    /**
     * Makes shader program
     */
    protected void prepareProgram() {
        super.prepareProgram();

        mColorHandle = GLES20.glGetUniformLocation(mProgram, "uniColor");
        MRenderer.checkGlError("glGetUniformLocation");
    }

    /**
     * Draws a dot
     */
    public synchronized void onDraw(float[] vpMatrix) {
        super.onDraw(vpMatrix);

        if (mProgram == 0 || mDot == null) {
            return;
        }

        final FloatBuffer dotBuffer = mDot.getBuffer();
        // The buffer position marks how many floats were written, at 3 per vertex; e.g. position
        // 30 means 10 vertices. This count must be read before the rewind below. The other checks
        // keep updateMatrix from dividing by zero.
        final int totalDots = dotBuffer.position() / VERTEX_SIZE;
        if (totalDots <= 0 || mViewingDuration <= 0 || mMax - mMin <= 0) {
            return;
        }

        GLES20.glUseProgram(mProgram);
        MRenderer.checkGlError("glUseProgram");

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // update matrix for current dot
        updateMatrix();
        Matrix.multiplyMM(mMVPMatrix, 0, mMMatrix, 0, vpMatrix, 0);

        // apply matrix
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        MRenderer.checkGlError("glUniformMatrix4fv", mProgram);

        // apply color
        GLES20.glUniform4f(mColorHandle, mRed, mGreen, mBlue, 1.0f);
        MRenderer.checkGlError("glUniform1f", mProgram);

        // The attribute pointer reads from the buffer's current position, so it is reset to the
        // first vertex.
        dotBuffer.rewind();

        GLES20.glEnableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glEnableVertexAttribArray");
        GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * FLOAT_SIZE_BYTES, dotBuffer);
        MRenderer.checkGlError("glVertexAttribPointer");

        // All vertices are drawn as one fan around the first vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, totalDots);
        MRenderer.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glDisableVertexAttribArray");

        // Blending is switched off again so objects drawn later are unaffected.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvono.merlin.library.opengl.GLObject#updateMatrix()
     */
    @Override
    public synchronized void updateMatrix() {
        if (mDot == null || mViewingDuration <= 0) {
            return;
        }

        Matrix.setIdentityM(mMMatrix, 0);

        final FloatBuffer dotBuffer = mDot.getBuffer();
        if (dotBuffer.position() <= 0) {
            return;
        }

        // position
        final float x = dotBuffer.get(0);
        final float y = dotBuffer.get(1);

        final float range = mMax - mMin;
        // Time maps to -1..1 across the viewing window, e.g. ts = begin + duration/2 gives x 0,
        // and y = min gives -1. With no positive range, the dot stays at the origin.
        if (range > 0) {
            Matrix.translateM(mMMatrix, 0,
                -1f + 2f * (mDot.getTs() - mViewingBegin) / mViewingDuration,
                -1f + 2 * (y - mMin) / range, 0);
        }

        // Scale
        Matrix.scaleM(mMMatrix, 0, 2 * mDotRadious / mWidth, 2 * mDotRadious / mHeight, 0);

        Matrix.translateM(mMMatrix, 0, -x, -y, 0);
    }

    /**
     * Sets viewing timeline of graph
     *
     * @param viewingBegin begin time
     * @param viewingEnd end time
     * @param interval seconds per pixel
     */
    public void setTimeLine(long viewingBegin, long viewingEnd, float interval) {
        // interval does not affect the stored timeline. An end at or before begin gives a duration
        // that suppresses drawing.
        mViewingBegin = viewingBegin;
        mViewingDuration = (viewingEnd - viewingBegin);
    }

    /**
     * Sets value range
     *
     * @param min minimum range
     * @param max maximum range
     */
    public void setRange(float min, float max) {
        // A min at or above max makes onDraw skip the dot.
        if (mMin != min || mMax != max) {
            mMin = min;
            mMax = max;
        }
    }
}
