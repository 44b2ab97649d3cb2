/*
 * Stand-in for the usb-serial library's read loop, which reads a port on its own thread and hands
 * what arrives to a Listener. Here the port's bytes come from a binary file, whose path is the
 * system property "usbserial.replay": run() delivers the file in chunks of 64 bytes, each followed
 * by the time the line takes to carry it at the parameters the app set on the driver (67 ms at
 * 9600 baud, 8N1), or by "usbserial.chunkDelayMs" milliseconds when that is set. At the end of the
 * file, or with no file set, the port is silent and run() idles until stop().
 */
package com.hoho.android.usbserial.util;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    private static final String TAG = "SerialInputOutputManager";

    private static final String PROPERTY_REPLAY = "usbserial.replay";
    private static final String PROPERTY_CHUNK_DELAY = "usbserial.chunkDelayMs";

    private static final int CHUNK_SIZE = 64;

    public interface Listener {

        /**
         * Called on the loop's thread with the bytes that arrived.
         */
        void onNewData(byte[] data);

        /**
         * Called when reading the port fails; the loop then ends.
         */
        void onRunError(Exception e);

        /**
         * Called when the port times out.
         */
        void onTimeOut(Exception e);
    }

    private final UsbSerialDriver mDriver;
    private final Listener mListener;

    private volatile boolean mRunning = false;
    private volatile boolean mStopRequested = false;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
    }

    /**
     * Ends the loop. A loop that has not begun yet will not begin.
     */
    public synchronized void stop() {
        mStopRequested = true;
        notifyAll();
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (mStopRequested) {
                return;
            }
            mRunning = true;
        }
        Log.d(TAG, "running");
        try {
            String path = System.getProperty(PROPERTY_REPLAY);
            if (path != null) {
                replay(path);
            }
            idle();
        } catch (IOException e) {
            Log.w(TAG, "run ending: " + e.getMessage(), e);
            if (mListener != null) {
                mListener.onRunError(e);
            }
        } finally {
            mRunning = false;
            Log.d(TAG, "stopped");
        }
    }

    /**
     * Delivers the file in chunks until its end or stop().
     */
    private void replay(String path) throws IOException {
        Long delay = Long.getLong(PROPERTY_CHUNK_DELAY);
        byte[] buffer = new byte[CHUNK_SIZE];
        InputStream in = new FileInputStream(path);
        try {
            int len;
            while (!mStopRequested && (len = in.read(buffer)) > 0) {
                if (mListener != null) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
                pause(delay != null ? delay : mDriver.transferMillis(len));
            }
        } finally {
            in.close();
        }
    }

    /**
     * Waits, silent, until stop().
     */
    private synchronized void idle() {
        while (!mStopRequested) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void pause(long millis) {
        if (millis > 0 && !mStopRequested) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                mStopRequested = true;
            }
        }
    }
}
