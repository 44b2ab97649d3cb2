/*
 * Feeds live samples into the trend: each one is appended in arrival order and also queued on a
 * CurrentDot, whose vertices are rebuilt right after each timeline rebuild. The collected samples
 * can be saved to a file chosen by start time and parameter type.
 */
package com.dalvono.merlin.library.trend;

import android.util.Log;

import com.dalvono.merlin.library.database.DatabaseHelper;
import com.dalvono.merlin.library.opengl.Parameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class CurrentParameter extends AbstractParameter {
    public static final String TAG = "trend.CurrentParameter";

    protected CurrentDot mDot;  // Updated from updateTimeLine by updateDot method

    public CurrentParameter(int paramType) {
        super(paramType);
        mDot = new CurrentDot(paramType);
    }

    @Override
    public void updateTimeLine(long tsBegin, long tsEnd, float interval) {
        // The dot is built after the line buffer, so it takes the newest sample queued by put.
        super.updateTimeLine(tsBegin, tsEnd, interval);
        mDot.updateDot();
    }

    /**
     * A sample's slot is its position in mRawData, so its time is taken as mTsBegin + index * 2;
     * timeStamp goes only to the dot.
     */
    public synchronized void put(long timeStamp, Parameter parameter) {
        mRawData.add(parameter);
        mDot.set(timeStamp, parameter);
    }

    public CurrentDot getDot() {
        return mDot;
    }

    @Override
    public void clear() {
        super.clear();

        // This rewinds the dot buffer, but a sample already queued by put is still applied on the
        // next updateTimeLine.
        mDot.clear();
    }

    // Use this method to save current info to file
    public boolean writeToFile() {
        // The file is looked up from mTsBegin and mParamType and overwritten, as FileOutputStream
        // opens it without append.
        File openedFile = DatabaseHelper.getInstance(null).getFile(mTsBegin, mParamType);
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(openedFile));

            // Write number of elements
            ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);
            // The count is a 4-byte int in ByteBuffer's default big-endian order, followed by each
            // sample's getBytes in list order.
            buffer.putInt(mRawData.size());

            out.write(buffer.array());

            // Write elements
            for (Parameter parameter : mRawData) {
                out.write(parameter.getBytes());
            }
            out.flush();

            // The finally block still closes the stream before true is returned; any IO failure is
            // logged and falls through to false.
            return true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        return false;
    }
}
