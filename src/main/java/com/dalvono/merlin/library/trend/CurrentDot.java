package com.dalvono.merlin.library.trend;

import com.dalvono.merlin.library.opengl.Parameter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

// This class keeps the vertices of one dot with a ring around it.
public class CurrentDot {
    public static final String TAG = "trend.CurrentParameter";

    protected FloatBuffer mDot;

    protected float[] mVertexData = new float[3];

    protected int mParamType;

    private long mNextTs;
    private Parameter mNextParam;
    private boolean mHasNextParam = false;  // Set by 'set', consumed by updateDot

    // In this constant set a number of points to draw the ring around the point.
    public static final int DOT_OUTER_COUNT = 16;

    public static final float DOT_CENTER_Z = (float) Math.PI / 2f;
    public static final float DOT_EDGE_Z = (float) Math.PI * 2f;

    protected long mTs;


    /**
     * Center vertex plus DOT_OUTER_COUNT + 1 ring vertices of 3 floats each: 3 + 17 * 3 = 54
     * floats.
     */
    public CurrentDot(int paramType) {
        // Center vertex plus DOT_OUTER_COUNT + 1 ring vertices
        mDot = ByteBuffer.allocateDirect((3 + (DOT_OUTER_COUNT + 1) * 3) * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public FloatBuffer getBuffer() {
        // Prevent from change current buffer outside
        return mDot.asReadOnlyBuffer();
    }

    public long getTs() {
        return mTs;
    }

    public synchronized void updateDot() {
        // With nothing pending, the previous dot stays in the buffer.
        if (!mHasNextParam) {
            return;
        }

        mTs = mNextTs;
        Parameter parameter = mNextParam;

        ((Buffer) mDot).rewind();

        // An invalid sample leaves position at 0, so no dot is drawn.
        if (parameter.isValid()) {
            float[] vertexData = mVertexData;

            vertexData[0] = 0;
            vertexData[1] = parameter.value;
            vertexData[2] = DOT_CENTER_Z;

            mDot.put(vertexData);

            vertexData[2] = DOT_EDGE_Z;

            // Construct a ring around the point
            for (int i = 0; i <= DOT_OUTER_COUNT; i++) {
                final double angle = i * 2f * Math.PI / DOT_OUTER_COUNT;
                vertexData[0] = (float) Math.sin(angle);
                // The ring has radius 1 in both x and y units around (0, value).
                vertexData[1] = (float) (parameter.value + Math.cos(angle));

                mDot.put(vertexData);
            }
        }

        mHasNextParam = false;
    }

    /**
     * Only the latest call before updateDot is kept; earlier pending values are overwritten.
     */
    public synchronized void set(long timeStamp, Parameter parameter) {
        mNextTs = timeStamp;
        mNextParam = parameter;
        mHasNextParam = true;
    }

    public void setHasNextParam(boolean hasNextParam) {
        mHasNextParam = hasNextParam;
    }

    public void clear() {
        ((Buffer) mDot).rewind();
    }
}
