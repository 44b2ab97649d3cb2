/*
 * Keeps a list of samples spaced 2 time units apart from mTsBegin and turns the part inside a
 * requested time window into float vertices (x, y, z, w) in direct, native-order buffers.
 * updateTimeLine fills the secondary buffer, growing it as needed, then swaps it with the primary
 * under the object's lock, so getBuffer hands out only a finished buffer. A sample's time comes
 * from its index, so getParameterAt, hasDataInRange and updateTimeLine all depend on mTsBegin and
 * the 2-unit step. A TrendListener is told when mTsBegin changes and after each rebuild.
 */
package com.dalvono.merlin.library.trend;

import android.util.Pair;

import com.dalvono.merlin.library.opengl.Parameter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

public abstract class AbstractParameter {
    public static final String TAG = "trend.AbstractParameter";

    /**
     * Growth step in vertices: each vertex is 4 floats, so the starting buffers and each expansion
     * add 60 * 4 floats (960 bytes).
     */
    public static final int ALLOC_SIZE = 60;
    public static final int FILE_FRAGMENT_LENGTH = 60 * 60;

    /**
     * The z and w components tag each vertex: VALID_Z/VALID_W for a sample in line mode, MIN_W and
     * MAX_W for the lower and upper vertex of a bucket, and INVALID_Z/INVALID_W where there is no
     * valid value.
     */
    public static final float VALID_Z = 1.0f;
    public static final float INVALID_Z = Float.MIN_VALUE;
    public static final float MAX_W = (float) Math.PI;
    public static final float VALID_W = (float) Math.PI;
    public static final float INVALID_W = (float) (Math.PI * 3f / 2f);
    public static final float MIN_W = (float) (2f * Math.PI);

    /**
     * After a swap, its position marks the end of the written floats, and readers reach it only
     * through getBuffer.
     */
    protected FloatBuffer mPointsPrimary;   // Used for rendering
    protected FloatBuffer mPointsSecondary; // Used to calculate points and then
                                            // swap with primary

    protected Vector<Parameter> mRawData;   // Contains points that received from 'put' method

    protected long mTsBegin;    // A first timestamp in the list
    protected float mInterval; // Interval for display

    protected TrendListener mTrendListener;

    /**
     * Scratch vertex reused for every put, so a rebuild allocates nothing per vertex.
     */
    protected float[] mVertexData = new float[4];

    /**
     * Float.MAX_VALUE and -Float.MAX_VALUE mean no valid value has been seen; both are reset on
     * every rebuild and on clear.
     */
    protected float mMinInRange, mMaxInRange;   // Min and Max values in the last interval

    public static final int DM_NONE  = 0;    // No data to display
    public static final int DM_LINE  = 1;    // One vertex per sample
    public static final int DM_RANGE = 2;    // Min and max vertex per bucket

    protected int mParamType;
    protected int mDrawingMode;


    public AbstractParameter(int paramType) {
        mParamType = paramType;
        mTsBegin = 0;
        mRawData = new Vector<Parameter>();
        mMinInRange = Float.MAX_VALUE;
        mMaxInRange = -Float.MAX_VALUE;
        mDrawingMode = DM_NONE;

        // ALLOC_SIZE vertices of 4 floats at Float.SIZE / 8 = 4 bytes each gives 960 bytes per
        // buffer.
        mPointsPrimary = ByteBuffer.allocateDirect(ALLOC_SIZE * 4 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPointsSecondary = ByteBuffer.allocateDirect(ALLOC_SIZE * 4 * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public Parameter getParameterAt(long timestamp) {
        // Samples are 2 time units apart, so with mTsBegin 100 a timestamp of 107 maps to index 3;
        // odd offsets round down, and times before mTsBegin or past the last sample give null.
        long pos = (timestamp - mTsBegin) / 2;
        if (timestamp >= mTsBegin && pos < mRawData.size()) {
            return mRawData.get((int) pos);
        }

        return null;
    }

    public void clear() {
        // Only the samples, start time and min/max are reset; the vertex buffers and drawing mode
        // keep the last rebuild until updateTimeLine runs again.
        mRawData.clear();
        // Going through setTsBegin also tells the listener about the reset to 0.
        setTsBegin(0);

        mMinInRange = Float.MAX_VALUE;
        mMaxInRange = -Float.MAX_VALUE;
    }

    public void setTrendListener(TrendListener listener) {
        mTrendListener = listener;
        // A new listener is told the current start time at once instead of waiting for the next
        // change.
        if (mTrendListener != null) {
            mTrendListener.onTrendTsBeginUpdated(mTsBegin);
        }
    }

    /**
     * Returns a copy with room for ALLOC_SIZE more vertices: the source is rewound and copied from
     * its start up to its limit, and the new buffer is set to the old position so appending goes
     * on where it stopped. Callers must use the returned buffer.
     */
    protected FloatBuffer expandBuffer(FloatBuffer buffer) {
        FloatBuffer temp = ByteBuffer.allocateDirect(
                (buffer.capacity() + ALLOC_SIZE * 4) * Float.SIZE / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        int currentPosition = buffer.position();

        ((Buffer) buffer).rewind();
        temp.put(buffer);
        ((Buffer) temp).position(currentPosition);

        return temp;
    }

    public void setTsBegin(long tsBegin) {
        mTsBegin = tsBegin;
        if (mTrendListener != null) {
            mTrendListener.onTrendTsBeginUpdated(tsBegin);
        }
    }

    public float getInterval() {
        return mInterval;
    }

    public int getDrawingMode() {
        return mDrawingMode;
    }

    protected int countRawData() {
        return mRawData.size();
    }

    /**
     * Shares the lock with the swap in updateTimeLine, so the view never wraps a half-built
     * buffer; it shares the primary's content and starts at its position, which is the count of
     * written floats.
     */
    public synchronized FloatBuffer getBuffer() {
        // Prevent from change current buffer outside
        return mPointsPrimary.asReadOnlyBuffer();
    }

    public boolean hasDataInRange(long tsBegin, long tsEnd) {
        int dataSize = countRawData();
        boolean result = false;

        // Data covers [mTsBegin, mTsBegin + dataSize * 2): with mTsBegin 100 and 5 samples, a
        // window 95..100 matches but 110..120 does not.
        if (dataSize > 0 && tsEnd >= mTsBegin && tsBegin < mTsBegin + dataSize * 2) {
            result = true;
        }

        return result;
    }

    // Rebuilds the vertex buffer for the given time range: one vertex per sample
    // for short intervals, otherwise a min/max pair per bucket.
    public void updateTimeLine(long tsBegin, long tsEnd, float interval) {
        // Reset first so that a window without valid samples leaves the sentinels for
        // getMinMaxInRange.
        mMinInRange = Float.MAX_VALUE;
        mMaxInRange = -Float.MAX_VALUE;

        if (!hasDataInRange(tsBegin, tsEnd)) {
            // With nothing to show, the primary is rewound to position 0 so its read-only view
            // reports no floats; mInterval keeps its earlier value.
            mDrawingMode = DM_NONE;
            ((Buffer) mPointsPrimary).rewind();

            if (mTrendListener != null) {
                mTrendListener.onTrendUpdated(tsBegin, tsEnd - tsBegin);
            }

            return;
        }

        mInterval = interval;

        final int VERTEX_SIZE = 4;
        // An interval of 2 or less, one sample step, draws each sample; larger ones group samples
        // into buckets interval time units wide.
        final boolean DRAW_LINE = interval <= 2;

        float[] vertexData = mVertexData;
        FloatBuffer pointsBuffer = mPointsSecondary;
        Vector<Parameter> parameters = mRawData;

        ((Buffer) pointsBuffer).rewind();
        final int rawDataSize = parameters.size();

        int drawingMode;

        if (DRAW_LINE) {
            drawingMode = DM_LINE;

            boolean valid;
            float value;
            for (int i = 0; i < rawDataSize; i++) {
                // Index i lies at mTsBegin + i * 2; only samples inside [tsBegin, tsEnd], both
                // ends included, are emitted.
                long timestamp = mTsBegin + i * 2;
                if (timestamp >= tsBegin && timestamp <= tsEnd) {
                    valid = parameters.get(i).isValid();
                    value = parameters.get(i).value;

                    // Invalid samples still get a vertex with their raw value and
                    // INVALID_Z/INVALID_W, but they do not change the min/max.
                    if (valid) {
                        if (mMinInRange > value) {
                            mMinInRange = value;
                        }

                        if (mMaxInRange < value) {
                            mMaxInRange = value;
                        }
                    }


                    // Growing before the put keeps a full buffer from overflowing; the grown
                    // buffer replaces the local reference, and the swap below hands it over.
                    if (pointsBuffer.remaining() < VERTEX_SIZE) {
                        pointsBuffer = expandBuffer(pointsBuffer);
                    }

                    // x is the offset from mTsBegin, not the absolute time.
                    vertexData[0] = i * 2;
                    vertexData[1] = value;
                    vertexData[2] = valid ? VALID_Z : INVALID_Z;
                    vertexData[3] = valid ? VALID_W : INVALID_W;
                    pointsBuffer.put(vertexData);
                }
            }
        } else {
            drawingMode = DM_RANGE;

            final float NUMBER_OF_POINTS_FACTOR = rawDataSize * 2f / interval;

            float maxRange = -Float.MAX_VALUE;
            float minRange = Float.MAX_VALUE;

            int previousBucketIndex = 0;
            int iPrevious = 0;
            int bucketIndex;

            for (int i = 0; i < rawDataSize; i++) {
                long timestamp = mTsBegin + i * 2;
                if (timestamp >= tsBegin && timestamp <= tsEnd) {
                    // Reduces to i * 2 / interval, so each bucket spans interval time units: with
                    // interval 10, samples 0-4 fall in bucket 0 and 5-9 in bucket 1.
                    bucketIndex = (int) (i * NUMBER_OF_POINTS_FACTOR / rawDataSize);
                    // Entering a new bucket flushes the min and max gathered so far as two
                    // vertices at the new bucket's first x, then gathering restarts with this
                    // sample. If the window starts past bucket 0, its first sample also flushes an
                    // empty pair, written as invalid.
                    if (bucketIndex != previousBucketIndex) {
                        // write bucket to buffer
                        if (pointsBuffer.remaining() < VERTEX_SIZE * 2) {
                            // Room for both vertices of the pair is checked at once.
                            pointsBuffer = expandBuffer(pointsBuffer);
                        }

                        vertexData[0] = i * 2;

                        // An empty bucket, or one with only invalid samples, is written at y 0
                        // with INVALID_Z/INVALID_W.
                        if (minRange == Float.MAX_VALUE) {
                            vertexData[1] = 0f;
                            vertexData[2] = INVALID_Z;
                            vertexData[3] = INVALID_W;
                        } else {
                            vertexData[1] = minRange;
                            vertexData[2] = VALID_Z;
                            vertexData[3] = MIN_W;
                        }
                        pointsBuffer.put(vertexData);

                        if (maxRange == -Float.MAX_VALUE) {
                            vertexData[1] = 0f;
                            vertexData[2] = INVALID_Z;
                            vertexData[3] = INVALID_W;
                        } else {
                            vertexData[1] = maxRange;
                            vertexData[2] = VALID_Z;
                            vertexData[3] = MAX_W;
                        }
                        pointsBuffer.put(vertexData);

                        // The sentinels of an empty bucket leave the window min/max unchanged in
                        // these comparisons.
                        if (mMinInRange > minRange) {
                            mMinInRange = minRange;
                        }

                        if (mMaxInRange < maxRange) {
                            mMaxInRange = maxRange;
                        }

                        minRange = Float.MAX_VALUE;
                        maxRange = -Float.MAX_VALUE;

                        previousBucketIndex = bucketIndex;
                        iPrevious = i;
                    }

                    // find max and min values in current bucket
                    if (mRawData.get(i).isValid()) {
                        if (minRange > mRawData.get(i).value) {
                            minRange = mRawData.get(i).value;
                        }

                        if (maxRange < mRawData.get(i).value) {
                            maxRange = mRawData.get(i).value;
                        }
                    }
                }
            }

            // Flushes the bucket still being gathered, placing it at x = rawDataSize * 2, just
            // past the last sample.
            if (iPrevious != rawDataSize) {
                // write bucket to buffer
                if (pointsBuffer.remaining() < VERTEX_SIZE * 2) {
                    pointsBuffer = expandBuffer(pointsBuffer);
                }

                vertexData[0] = rawDataSize * 2;
                if (minRange == Float.MAX_VALUE) {
                    vertexData[1] = 0f;
                    vertexData[2] = INVALID_Z;
                    vertexData[3] = INVALID_W;
                } else {
                    vertexData[1] = minRange;
                    vertexData[2] = VALID_Z;
                    vertexData[3] = MIN_W;
                }
                pointsBuffer.put(vertexData);

                if (maxRange == -Float.MAX_VALUE) {
                    vertexData[1] = 0f;
                    vertexData[2] = INVALID_Z;
                    vertexData[3] = INVALID_W;
                } else {
                    vertexData[1] = maxRange;
                    vertexData[2] = VALID_Z;
                    vertexData[3] = MAX_W;
                }
                pointsBuffer.put(vertexData);

                if (mMinInRange > minRange) {
                    mMinInRange = minRange;
                }

                if (mMaxInRange < maxRange) {
                    mMaxInRange = maxRange;
                }
            }
        }

        // Position counts floats: 0 means nothing was written, and 8 means a single vertex pair
        // (one bucket), which is then drawn as a line.
        if (pointsBuffer.position() == 0) {
            // no points, no lines
            drawingMode = DM_NONE;
        } else if (pointsBuffer.position() == 8) {
            // single points
            drawingMode = DM_LINE;
        }

        // The swap uses the same lock as getBuffer; the old primary becomes the scratch buffer for
        // the next rebuild, and a grown buffer is kept from then on.
        synchronized (this) {
            mDrawingMode = drawingMode;
            mPointsSecondary = mPointsPrimary;
            mPointsPrimary = pointsBuffer;
        }

        // Listeners are called outside the lock with the requested window as start and length.
        if (mTrendListener != null) {
            mTrendListener.onTrendUpdated(tsBegin, tsEnd - tsBegin);
        }
    }

    /**
     * Gives the sentinels Float.MAX_VALUE and -Float.MAX_VALUE when the last rebuild saw no valid
     * sample.
     */
    public Pair<Float, Float> getMinMaxInRange() {
        return Pair.create(mMinInRange, mMaxInRange);
    }

    /**
     * onTrendTsBeginUpdated comes from setTsBegin, clear and setTrendListener; onTrendUpdated
     * comes after every updateTimeLine, with or without data.
     */
    public interface TrendListener {
        void onTrendUpdated(long tsBegin, long interval);

        void onTrendTsBeginUpdated(long tsBegin);
    }

}
