/*
 * Draws one trend parameter's buffered samples in a fixed color, either as a polyline or as a
 * filled band with both edges outlined. The parameter supplies the vertex buffer and the drawing
 * mode. As its trend listener, it also pushes the visible time window and the series start time
 * into this object, and setRange sets the vertical span. onDraw rebuilds the model matrix from
 * these values on every frame and draws nothing until a nonzero start time has arrived.
 */
package com.dalvono.merlin.library.opengl;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalvono.merlin.library.constant.TrendConst;
import com.dalvono.merlin.library.trend.AbstractParameter;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SessionParameter extends GLObject implements AbstractParameter.TrendListener {
	public static final String TAG = "SessionParameter";
    public static final int VERTEX_SIZE = 4;

    protected AbstractParameter mParameter;
	protected final int mParamType;

    protected int mColorHandle;
	protected final float mRed;
	protected final float mGreen;
	protected final float mBlue;

	protected float mMin;
	protected float mMax;

    /**
     * Start time of the series; updateMatrix treats vertex x values as offsets from it.
     */
    protected long mTsBegin = 0;
	protected long mViewingBegin = 0;
	protected long mViewingDuration = 0;

    public SessionParameter(int parameterType) {
        mVertexShader = VertexShader.TREND;
        mFragmentShader = FragmentShader.TREND;
		
		mParamType = parameterType;
		// Color channels in 0..255 become 0..1 for the uniColor uniform.
		int color = TrendConst.TREND_COLOR.get(parameterType);
		mRed = Color.red(color) / 255.0f;
		mGreen = Color.green(color) / 255.0f;
		mBlue = Color.blue(color) / 255.0f;
	}

	/**
	 * A null argument is ignored and keeps any earlier parameter; otherwise this object registers
	 * for that parameter's window updates.
	 */
	public void setParameter(AbstractParameter parameter) {
		if (parameter != null) {
			mParameter = parameter;
			mParameter.setTrendListener(this);
		}
	}

	@Override
	protected void prepareProgram() {
		super.prepareProgram();

		mColorHandle = GLES20.glGetUniformLocation(mProgram, "uniColor");
		MRenderer.checkGlError("glGetUniformLocation");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onDraw(float[] projectionMatrix) {
		super.onDraw(projectionMatrix);

		if (mProgram == 0 || mTsBegin == 0) {
			return;
		}

		GLES20.glUseProgram(mProgram);
		MRenderer.checkGlError("glUseProgram");

		if (mParameter != null) {
			updateMatrix();

			Matrix.multiplyMM(mMVPMatrix, 0, mMMatrix, 0, projectionMatrix, 0);
			GLES20.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0);
			MRenderer.checkGlError("glUniformMatrix4fv", mProgram);

			GLES20.glUniform4f(mColorHandle, mRed, mGreen, mBlue, 1.0f);
			MRenderer.checkGlError("glUniform1f", mProgram);

			FloatBuffer data = mParameter.getBuffer();

			// The buffer position marks how many floats are filled, and dividing by 4 gives whole
			// vertices.
			int count = data.position() / VERTEX_SIZE;

			GLES20.glLineWidth(3.0f);
			MRenderer.checkGlError("glLineWidth");

			int drawingMode = mParameter.getDrawingMode();
			// Rewinding makes the attribute pointer start at the first vertex.
			data.rewind();
			
			GLES20.glEnableVertexAttribArray(mVertexHandle);
			MRenderer.checkGlError("glEnableVertexAttribArray");
			
			switch (drawingMode) {
			case AbstractParameter.DM_LINE:
				// Stride is 4 floats, or 16 bytes.
				GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * Float.SIZE / Byte.SIZE, data);
				MRenderer.checkGlError("glVertexAttribPointer");
				GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, count);
				MRenderer.checkGlError("glDrawArrays");
				break;
			case AbstractParameter.DM_RANGE:
                // Vertices alternate between the band's two edges, so a triangle strip over all of
                // them fills the band; mark saves position 0 for the edge lines that follow.
                data.mark();
                
                // filled area over all vertices
                GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * Float.SIZE / Byte.SIZE, data);
                MRenderer.checkGlError("glVertexAttribPointer");
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
                MRenderer.checkGlError("glDrawArrays");
                
                data.reset();

                // line through the even vertices
                GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * Float.SIZE / Byte.SIZE * 2, data);
                MRenderer.checkGlError("glVertexAttribPointer");
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, count / 2);
                MRenderer.checkGlError("glDrawArrays");

                // line through the odd vertices
                data.position(VERTEX_SIZE);
				GLES20.glVertexAttribPointer(mVertexHandle, VERTEX_SIZE, GLES20.GL_FLOAT, false, VERTEX_SIZE * Float.SIZE / Byte.SIZE * 2, data);
                MRenderer.checkGlError("glVertexAttribPointer");
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, count / 2);
                MRenderer.checkGlError("glDrawArrays");

				break;
			}
			GLES20.glDisableVertexAttribArray(mVertexHandle);
			MRenderer.checkGlError("glDisableVertexAttribArray");
		}
	}
	
	@Override
	public void updateMatrix() {
		// With no parameter, or with a duration that is not positive, the matrix is left as it
		// was.
		if (mParameter != null && mViewingDuration > 0) {
			Matrix.setIdentityM(mMMatrix, 0);
			
			float range = mMax - mMin;
			if (range > 0) {
				// x maps to -1 + 2(x + mTsBegin - mViewingBegin)/duration and y to -1 + 2(y -
				// mMin)/range. For example, with tsBegin 1000 and a window of 500..1500, vertex x
				// 0 lands at 0, the center.
				Matrix.translateM(mMMatrix, 0, (- 1.0f) + (mTsBegin - mViewingBegin) * 2.0f / mViewingDuration, -1.0f - mMin * 2f / range, 0);
				Matrix.scaleM(mMMatrix, 0, 2.0f / mViewingDuration, 2f / range, 0);
			} else {
				// Without a positive range, y maps to 2y - 1, so 0..1 fills the view.
				Matrix.translateM(mMMatrix, 0, (- 1.0f) + (mTsBegin - mViewingBegin) * 2.0f / mViewingDuration, -1.0f, 0);
				Matrix.scaleM(mMMatrix, 0, 2.0f / mViewingDuration, 2f, 0);
			}
		}
	}

	@Override
	public void onTrendUpdated(long begin, long duration) {
		// Only stored here; the new window takes effect when the next onDraw rebuilds the matrix.
		mViewingBegin = begin;
		mViewingDuration = duration;
	}

	@Override
	public void onTrendTsBeginUpdated(long tsBegin) {
		mTsBegin = tsBegin;
	}

	public void setRange(float min, float max) {
		// The new range is applied on the next onDraw, which calls updateMatrix.
		if (mMin != min || mMax != max) {
			mMin = min;
			mMax = max;
		}
	}
}
