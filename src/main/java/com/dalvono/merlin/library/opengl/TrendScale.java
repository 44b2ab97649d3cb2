/*
 * Draws full-width horizontal guide lines, one per tick value supplied by a scale view callback,
 * and maps the current min-to-max span onto the vertical clip range. onScaleTickUpdate stores the
 * span and fills the vertex buffer; onDraw rebuilds the matrix from that span on every frame and
 * then draws the lines. Nothing is drawn until the first tick update creates the buffer.
 */
package com.dalvono.merlin.library.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalvono.merlin.library.view.TrendScaleView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class TrendScale extends GLObject implements TrendScaleView.ScaleTickListener {

    public static final String TAG = "TrendScale";

    public static final int VERTEX_SIZE = 2; // 2D

    protected FloatBuffer mPoints;

    protected float mMin, mMax;

    public TrendScale() {

        mVertexShader = VertexShader.TICK;

        mFragmentShader = FragmentShader.TICK;
    }

    @Override
    public void onDraw(float[] matrix) {

        super.onDraw(matrix);

        if (mProgram == 0 || mPoints == null) return;

        GLES20.glUseProgram(mProgram);
        MRenderer.checkGlError("glUseProgram");

        // The matrix is recomputed on every frame because mMin and mMax change with each tick
        // update.
        updateMatrix();

        Matrix.multiplyMM(mMVPMatrix, 0, mMMatrix, 0, matrix, 0);
        GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
        MRenderer.checkGlError("glUniformMatrix4fv", mProgram);

        GLES20.glLineWidth(3.0f);
        MRenderer.checkGlError("glLineWidth");

        GLES20.glEnableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glEnableVertexAttribArray");

        GLES20.glVertexAttribPointer(
                mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false,
                VERTEX_SIZE * FLOAT_SIZE_BYTES, mPoints.asReadOnlyBuffer().position(0));
        MRenderer.checkGlError("glVertexAttribPointer");

        GLES20.glDrawArrays(GLES20.GL_LINES, 0, mPoints.position() / VERTEX_SIZE);
        MRenderer.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mVertexHandle);
        MRenderer.checkGlError("glDisableVertexAttribArray");
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        // Empty
    }

    @Override
    public void updateMatrix() {

        // Maps y to 2(y - min)/delta - 1: with min 60 and max 180, ticks 60, 120 and 180 land at
        // -1, 0 and 1, while x is unchanged. When max does not exceed min, the identity matrix is
        // kept, which avoids dividing by zero or flipping the axis.
        final float delta = mMax - mMin;

        Matrix.setIdentityM(mMMatrix, 0);

        if (delta > 0.0f) {

            Matrix.translateM(
                    mMMatrix,
                    0,
                    0.0f,
                    - 1.0f - mMin * 2.0f / delta,
                    0.0f);

            Matrix.scaleM(
                    mMMatrix,
                    0,
                    1.0f,
                    2.0f / delta,
                    0.0f);
        }
    }

    @Override
    public void onScaleTickUpdate(Set<Integer> ticks, float min, float max) {

        mMin = min;
        mMax = max;

        // Each tick needs two 2D vertices, or 4 floats, so the buffer is reallocated only when the
        // tick count changes; an empty set gives a zero-size buffer, and nothing is drawn.
        if (mPoints == null || mPoints.capacity() != (ticks.size() * VERTEX_SIZE * 2)) {

            mPoints = ByteBuffer.allocateDirect((ticks.size() * VERTEX_SIZE * 2) * FLOAT_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }

        // Rewinding and refilling leaves the position at the end of the data, which onDraw uses as
        // the vertex count.
        mPoints.rewind();

        for (Integer tick : ticks) {

            // Each tick becomes a segment from x -1 to 1 at a y equal to the tick value.
            mPoints.put(-1.0f);
            mPoints.put(tick);

            mPoints.put(1.0f);
            mPoints.put(tick);
        }
    }
}
