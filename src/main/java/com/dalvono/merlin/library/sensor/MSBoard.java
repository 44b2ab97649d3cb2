/*
 * Turns raw serial bytes from a USB sensor board into timestamped readings for registered
 * listeners. process() appends each chunk to a fixed 10 KB buffer and scans it for 14-byte frames
 * bounded by start and end bytes chosen by mMode. newPacket() stamps each frame from its sequence
 * byte, emits a waveform sample and feeds a data set whose completion yields SpO2, pulse-rate and
 * perfusion-index parameters. process() and reset() share the buffer and counters under the object
 * lock. Commands to the board and driver replacement go through the same serial driver.
 */
package com.dalvono.merlin.library.sensor;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.SparseArray;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.dalvono.merlin.library.PL2303;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.opengl.Parameter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Interface for Merlin/Talon Board readout and communication
 *
 */
public class MSBoard implements SerialInputOutputManager.Listener {

    /**
     * Receives all three parameters of a data set at once, keyed by the ParameterConst ids, only
     * while a patient is detected; reset() is called instead otherwise.
     */
    public interface NewValuesListener {

        public void newValues(long ts, SparseArray<Parameter> params);

        public void reset();
    }


    /**
     * Receives one parameter per completed data set; the SpO2, pulse-rate and perfusion-index
     * listener sets all use this type.
     */
    public interface NewValueListener {

        public void newValue(long ts, Parameter newValue);

        public void reset();
    }

    /**
     * Receives one waveform sample per packet once the start-up drop is past.
     */
    public interface NewWaveValueListener {
        public void newValue(long ts, float val, float confidence);

        public void reset();
    }

    /**
     * beat() is called for each packet with positive confidence after the start-up drop;
     * setSpO2Value once per completed data set.
     */
    public interface HeartBeatListener {
        public void beat();

        public void setSpO2Value(int spO2Value);
    }

    public interface SensorStatusListener {
        public void onIsUsbConnected(boolean isUsbConnected);

        public void onPermissionGranted(boolean granted);

        public void onNewDataSet(SensorDataSet dataSet);

        public void onResumeInternal();

        public void onRunError(Exception e);

        public void reset();

        void setData(int exception2, short diagnosticFailureCode,
                     short boardFailureCode, short spO2Exception, short pulseRateException,
                     short perfusionIndexException);
    }

    private static final String TAG = "MsBoard";

    /**
     * Wave samples and beats are held back until the completed-set count exceeds this, so they
     * start with the packet that completes the fourth set.
     */
    public static final long PACKET_DROP_AT_BEGINING = 3;

    /**
     * Cached so a newly added status listener learns the current connection state at once.
     */
    private boolean mLastIsUsbConnected = false;

    private final Context mContext;
    private final UsbManager mUsbManager;

    /**
     * Picks the framing bytes in som() and eom() and is sent in the board-mode command; 3 selects
     * the EN pair.
     */
    private int mMode = 3;
    /**
     * Index in mBufferArray of the first byte not yet consumed by the scan; bytes from here up to
     * mBuffer's position are pending.
     */
    private int mOffset = 0;

    private NewWaveValueListener mWaveListener = null;
    private HeartBeatListener mHeartBeatListener = null;
    private NewValuesListener mCurrentSessionListener = null;

    // Added and removed on the UI thread while the serial loop's thread iterates them.
    private Set<NewValueListener> mSpO2Listeners = new CopyOnWriteArraySet<>();
    private Set<NewValueListener> mPulseRateListeners = new CopyOnWriteArraySet<>();
    private Set<NewValueListener> mPerfusionIndexListeners = new CopyOnWriteArraySet<>();

    private Set<SensorStatusListener> mSensorStatusListeners = new CopyOnWriteArraySet<>();

    private UsbSerialDriver mDriver = null;

    /**
     * Milliseconds added to the packet timestamp per sequence step.
     */
    private static final long INTERVAL = 16;

    /**
     * Frame layout used below: start byte at 0, sequence at 1, waveform at 6 and 7, confidence at
     * 8, end byte at 13.
     */
    private static final int PACKET_SIZE_NORMAL_SPEED = 14;

    private static final int MAX_BUFFER_SIZE = 10 * 1024;

    /**
     * Highest sequence number before the counter wraps.
     */
    private static final int MAX_SEQ = 62;

    private byte[] mBufferArray;

    /**
     * Wraps mBufferArray, so bytes put through the ByteBuffer are read directly from the array;
     * its position marks the end of received data.
     */
    private ByteBuffer mBuffer;

    /**
     * Packet time: seeded from the wall clock by the first process() call, then advanced 16 ms per
     * sequence step; -1 means not started.
     */
    private long mLastTS = -1;
    /**
     * -1 until the first packet; getTS then seeds it one below that packet's sequence.
     */
    private int mLastSeq = -1;

    /**
     * Largest lead of the wall clock over mLastTS seen so far; used only to log new maxima in
     * debug builds.
     */
    private long mLastMaxDelta = 0;

    /**
     * Counts completed data sets, not raw packets.
     */
    private long mPacketCount = 0;

    /**
     * Fed each packet until setData reports a complete set, then reset and reused.
     */
    private SensorDataSet mDataSet = new SensorDataSet();


    public MSBoard(Context context, UsbManager usbManager) {
        mContext = context;
        mUsbManager = usbManager;
        mBufferArray = new byte[MAX_BUFFER_SIZE];
        mBuffer = ByteBuffer.wrap(mBufferArray);
    }

    /**
     * Returns the decoder to its start state: the next process() reseeds the timestamp, the next
     * packet reseeds the sequence, and pending bytes are discarded by rewinding the write position
     * and mOffset to 0. Every listener is told to reset too.
     */
    public synchronized void reset() {
        if (MerlinActivity.INFO) {
            Log.i(TAG, "reset");
        }
        mPacketCount = 0;
        mLastTS = -1;
        mLastSeq = -1;
        mLastMaxDelta = 0;
        mOffset = 0;

        mBuffer.rewind();
        mDataSet.reset();
        if (mWaveListener != null) {
            mWaveListener.reset();
        }
        for (NewValueListener l : mSpO2Listeners) {
            l.reset();
        }
        for (NewValueListener l : mPulseRateListeners) {
            l.reset();
        }
        for (NewValueListener l : mPerfusionIndexListeners) {
            l.reset();
        }
        if (mCurrentSessionListener != null) {
            mCurrentSessionListener.reset();
        }

        for (SensorStatusListener l : mSensorStatusListeners) {
            l.reset();
        }


    }

    // start-of-message byte for the current board mode
    private byte som() {
        switch (mMode) {
            case 1:
                return ProtocolConst.MessagesFromMSBoard.SOM_T;
            case 3:
                return ProtocolConst.MessagesFromMSBoard.SOM_EN;
            case 4:
                return ProtocolConst.MessagesFromMSBoard.SOM_ET;
            default:
                break;
        }

        return ProtocolConst.MessagesFromMSBoard.SOM_N;
    }

    // end-of-message byte for the current board mode
    private byte eom() {
        switch (mMode) {
            case 1:
                return ProtocolConst.MessagesFromMSBoard.EOM_T;
            case 3:
                return ProtocolConst.MessagesFromMSBoard.EOM_EN;
            case 4:
                return ProtocolConst.MessagesFromMSBoard.EOM_ET;
            default:
                break;
        }

        return ProtocolConst.MessagesFromMSBoard.EOM_N;
    }

    /**
     * Writes a 10-byte command with mMode at bytes 2 and 8; returns true only when the driver
     * reports all 10 bytes written, false with no driver or on an I/O error.
     */
    public boolean sendBoardMode() {
        // construct board mode command
        if (mDriver != null) {
            int i = 0;
            byte[] buffer = new byte[10];
            buffer[i++] = ProtocolConst.MessagesToMSBoard.SOM;
            buffer[i++] = ProtocolConst.MessagesToMSBoard.CMD_BM;
            buffer[i++] = (byte) mMode;
            buffer[i++] = 0;

            buffer[i++] = 0x0;
            buffer[i++] = 0;
            buffer[i++] = 0;
            buffer[i++] = 0x0;

            buffer[i++] = (byte) mMode;
            buffer[i++] = ProtocolConst.MessagesToMSBoard.EOM;

            int ret = 0;
            try {
                ret = mDriver.write(buffer, i);
            } catch (IOException e) {
                Log.e(TAG, "Unable to send board mode command.", e);
                return false;
            }
            if (MerlinActivity.VERBOSE) {
                Log.v(TAG, "sending Board Mode: Normal: " + PL2303.byteLineToHexString(buffer, 0, i)
                        + ", ret = " + ret );
            }
            return (ret == i);
        }

        return false;
    }

    /**
     * Writes a fixed 10-byte command with the same success rule as sendBoardMode.
     */
    public boolean sendWaveConfig() {
        // construct wave config command
        if (mDriver != null) {
            int i = 0;
            byte[] buffer = new byte[]{2, 1, 29, 76,
                    0, 0, 0, 0,
                    106, 3};

            // i holds the frame length, so the write and the check below both use 10.
            i += 10;

            int ret = 0;
            try {
                ret = mDriver.write(buffer, i);
            } catch (IOException e) {
                Log.e(TAG, "Unable to send wave config command.", e);
                return false;
            }

            if (MerlinActivity.VERBOSE) {
                Log.v(TAG, "sending dwc: " + PL2303.byteLineToHexString(buffer, 0, i) + ", ret = " + ret);
            }
            return (ret == i);
        }

        return false;
    }

    /**
     * Powers down and closes any previous driver before replacing it; a close failure is only
     * logged and the new driver is installed anyway. For a non-null driver, status listeners learn
     * whether permission is already held for its device, false if it reports no device; null only
     * releases the old one.
     */
    public void setUsbSerialDriver(UsbSerialDriver driver) {

        if (mDriver != null) {
            try {
                mDriver.providePower(false);
                mDriver.close();
            } catch (IOException e) {
                Log.e(TAG, "Unabled to close driver", e);
            }
        }
        mDriver = driver;

        if (driver != null) {
            boolean permission = false;
            UsbDevice device = mDriver.getDevice();
            if (device != null) {
                permission = mUsbManager.hasPermission(device);
            }

            for (SensorStatusListener l : mSensorStatusListeners) {
                l.onPermissionGranted(permission);
            }
        }

    }

    public void onResume() {
        for (SensorStatusListener l : mSensorStatusListeners) {
            l.onResumeInternal();
        }
    }

    /**
     * Null and already-registered listeners are ignored; the other add methods follow the same
     * rule.
     */
    public void addSpO2Listener(NewValueListener listener) {
        if (listener != null && !mSpO2Listeners.contains(listener)) {
            mSpO2Listeners.add(listener);
        }
    }

    public void removeSpO2Listener(NewValueListener listener) {
        if (mSpO2Listeners.contains(listener)) {
            mSpO2Listeners.remove(listener);
        }
    }

    public void addPulseRateListener(NewValueListener listener) {
        if (listener != null && !mPulseRateListeners.contains(listener)) {
            mPulseRateListeners.add(listener);
        }
    }

    public void removePulseRateListener(NewValueListener listener) {
        if (mPulseRateListeners.contains(listener)) {
            mPulseRateListeners.remove(listener);
        }
    }

    public void addPerfusionIndexListener(
            NewValueListener listener) {
        if (listener != null && !mPerfusionIndexListeners.contains(listener)) {
            mPerfusionIndexListeners.add(listener);
        }
    }

    public void removePerfusionIndexListener(
            NewValueListener listener) {
        if (mPerfusionIndexListeners.contains(listener)) {
            mPerfusionIndexListeners.remove(listener);
        }
    }

    public void setWaveListener(NewWaveValueListener listener) {
        mWaveListener = listener;
    }

    public void setHeartBeatListener(HeartBeatListener listener) {
        mHeartBeatListener = listener;

    }

    /**
     * Unlike the other add methods, a newly added listener immediately receives the cached USB
     * connection state.
     */
    public void addSensorStatusListener(SensorStatusListener listener) {
        if (listener != null && !mSensorStatusListeners.contains(listener)) {
            mSensorStatusListeners.add(listener);

            listener.onIsUsbConnected(mLastIsUsbConnected);
        }

    }

    public void removeSensorStatusListener(SensorStatusListener listener) {
        if (mSensorStatusListeners.contains(listener)) {
            mSensorStatusListeners.remove(listener);
        }
    }

    public void setCurrentSessionListener(NewValuesListener listener) {
        mCurrentSessionListener = listener;
    }

    /**
     * Handles one frame at pos: every packet yields a timestamp and is fed to mDataSet, but
     * parameters are dispatched and the set reset only when that completes a set. Waveform and
     * beat output then run per packet.
     */
    private void newPacket(byte[] buffer, int pos) {

        if (MerlinActivity.VERBOSE) {
            Log.v(TAG, PL2303.byteLineToHexString(buffer, pos, pos + PACKET_SIZE_NORMAL_SPEED));
        }
        long ts = getTS(buffer[pos + 1]);

        boolean isDataSetComplete = mDataSet.setData(buffer, pos);
        if (isDataSetComplete) {

            // These Parameter objects are shared by all listener groups.
            Parameter spO2 = new Parameter(mDataSet.getSpO2(),
                    mDataSet.getSpO2Confidence(), mDataSet.getSpO2Exception());

            Parameter pulseRate = new Parameter(mDataSet
                    .getPulseRate(), mDataSet.getPulseRateConfidence(),
                    mDataSet.getPulseRateException());

            Parameter pi = new Parameter(mDataSet
                    .getPerfusionIndex(), mDataSet
                    .getPerfusionIndexConfidence(), mDataSet
                    .getPerfusionIndexException());

            if (mHeartBeatListener != null) {
                mHeartBeatListener.setSpO2Value(mDataSet.getSpO2());
            }

            for (NewValueListener l : mSpO2Listeners) {
                l.newValue(ts, spO2);
            }
            for (NewValueListener l : mPulseRateListeners) {
                l.newValue(ts, pulseRate);
            }
            for (NewValueListener l : mPerfusionIndexListeners) {
                l.newValue(ts, pi);
            }


            // Listeners get mDataSet itself, which is reset right after this block and refilled by
            // later packets, so they must read it during the call.
            for (SensorStatusListener l : mSensorStatusListeners) {
                l.onNewDataSet(mDataSet);
                l.setData(mDataSet.getException2(),
                        mDataSet.getDiagnosticFailureCode(),
                        mDataSet.getBoardFailureCode(),
                        mDataSet.getSpO2Exception(),
                        mDataSet.getPulseRateException(),
                        mDataSet.getPerfusionIndexException());
            }

            if (mCurrentSessionListener != null) {
                // Without a patient the session listener is reset instead of given values.
                if (mDataSet.hasPatient()) {
                    SparseArray<Parameter> params = new SparseArray<Parameter>();
                    params.put(ParameterConst.PARAM_SPO2, spO2);
                    params.put(ParameterConst.PARAM_PR, pulseRate);
                    params.put(ParameterConst.PARAM_PI, pi);

                    mCurrentSessionListener.newValues(ts, params);
                } else {
                    // reset if no patient is detected
                    mCurrentSessionListener.reset();
                }
            }

            mDataSet.reset();
            mPacketCount++;

        }

        // Byte 8 is signed, so confidence runs from -1.0 for 0x80 to 127/128, about 0.99, for
        // 0x7F.
        float confidence = (buffer[pos + 8]) / 128f;
        if (mPacketCount > PACKET_DROP_AT_BEGINING && mWaveListener != null) {
            // Bytes 6 and 7 form a big-endian 16-bit sample; when byte 6's top bit is set the
            // upper 16 bits are filled with ones, so 0xFF,0xFE gives 0xFFFE and then -2.
            int val = (buffer[pos + 6] & 0xff) << 8;
            val |= (buffer[pos + 7] & 0xff);
            boolean neg = (buffer[pos + 6] & 0x80) == 0x80;
            if (neg) {
                val |= 0xffff << 16;
            }

            mWaveListener.newValue(ts, val, confidence);
        }

        // A beat fires for each packet with positive confidence past the start-up drop, whether or
        // not a wave listener is set.
        if (mPacketCount > PACKET_DROP_AT_BEGINING && confidence > 0) {
            if (mHeartBeatListener != null) {
                mHeartBeatListener.beat();
            }
        }
    }

    /**
     * Converts the 8-bit sequence byte into a millisecond timestamp by adding 16 ms per step since
     * the last packet, then stores the sequence for the next call. A repeated sequence adds 0 and
     * returns the same timestamp.
     */
    private long getTS(byte tsByte) {
        int iSeq = tsByte & 0xff;


        if (mLastSeq == -1) {
            // Seeding one below makes the first packet count as one step, adding 16 ms.
            mLastSeq = iSeq - 1;
        }

        // After sequence 62 the counter wraps. Sequence 0 adds 16 ms, while sequence 2 adds 48 ms
        // and logs missed packets; after 61, sequence 0 adds 32 ms.
        if (mLastSeq == MAX_SEQ || iSeq < mLastSeq) {
            // reset
            mLastTS = mLastTS + INTERVAL * (iSeq + MAX_SEQ + 1 - mLastSeq);

            if (iSeq + MAX_SEQ - mLastSeq > 0) {
                Log.e(TAG, "Missed packet! last: " + mLastSeq + ", iSeq: " + iSeq);
            }

        } else {
            // E.g. last 5, now 8: missed is 3, the timestamp grows 48 ms and a gap is logged.
            int missed = iSeq - mLastSeq;
            mLastTS = mLastTS + INTERVAL * (missed);
            if (missed > 1) {
                Log.e(TAG, "Missed packet! last: " + mLastSeq + ", iSeq: " + iSeq);
            }
        }

        mLastSeq = iSeq;

        return mLastTS;

    }

    /**
     * Reads two bytes at pos as a big-endian signed 16-bit value, e.g. 0xFF,0xFE gives -2.
     */
    static short getD(byte[] buffer, int pos) {

        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(buffer, pos, 2);
        return bb.getShort(0);
    }

    /**
     * Reads the same two bytes zero-extended into an int, range 0 to 65535, so 0xFF,0xFE gives
     * 65534.
     */
    static int getU(final byte[] buffer, int pos) {

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x00);
        bb.put((byte) 0x00);
        bb.put(buffer, pos, 2);
        return bb.getInt(0);

    }

    /**
     * Appends len bytes to the internal buffer, then scans from mOffset for frames and hands each
     * to newPacket. Being synchronized with reset, a reset cannot run mid-scan. A null chunk is
     * logged and ignored.
     */
    public synchronized void process(byte[] newBuffer, int len) {
        if (newBuffer == null) {
            Log.w(TAG, "empty buffer!");
            return;
        }

        long now = System.currentTimeMillis();
        // The first call after construction or reset anchors packet time to the wall clock.
        if (mLastTS < 0) {
            // start!
            mLastTS = now;
        }

        long diff = now - mLastTS;

        if (diff > mLastMaxDelta && MerlinActivity.DEBUG) {
            mLastMaxDelta = diff;
            Log.w(TAG, "processTS: " + now + ", mLastTS: " + mLastTS + ", diff: " + diff);
        }

        byte[] mybuffer = mBufferArray;
        ByteBuffer buffer = mBuffer;
        int remaining = buffer.remaining();

        // When the tail lacks room, pending bytes are moved to the array start; if the chunk still
        // does not fit it is dropped whole. E.g. 10,230 written, mOffset 10,225, chunk 64: 5 bytes
        // move to 0-4 and 10,235 bytes become free.
        if (remaining < len) {
            // handle buffer overflow
            int curPos = buffer.position();
            int leftOver = curPos - mOffset;
            buffer.rewind();
            buffer.put(mybuffer, mOffset, leftOver);
            mOffset = 0;
            if (MerlinActivity.INFO) {
                Log.i(TAG, "rewinding");
                Log.i(TAG, "from pos: " + curPos + ", to leftOver: " + leftOver);
            }
            remaining = buffer.remaining();
            if (len > remaining) {
                Log.e(
                        TAG,
                        "Internal buffer is full: left over: " + leftOver + ", remaining: " + remaining
                                + ", input size: " + len);
                return;
            }
        } else {
            if (MerlinActivity.VERBOSE) {
                Log.v(TAG, "remaining: " + remaining);
            }
        }
        buffer.put(newBuffer, 0, len);

        int curPos = buffer.position();
        boolean found = false;
        byte som = som();
        byte eom = eom();

        int offset = mOffset;

        int count = 0;

        int i;
        // The bound keeps i + 13 inside written data, so only full 14-byte windows are tested; a
        // start byte without the end byte 13 later is treated as noise and the scan moves on by
        // one.
        for (i = offset; i <= (curPos - PACKET_SIZE_NORMAL_SPEED); i++) {
            // sync with SOM and EOM
            if (som == mybuffer[i]) {
                if (eom == mybuffer[i + PACKET_SIZE_NORMAL_SPEED - 1]) {
                    // found packet
                    count++;
                    found = true;
                    if (MerlinActivity.VERBOSE) {
                        int throwAway = i - mOffset;
                        if (throwAway > 0) {
                            Log.d(TAG, "throw away (" + throwAway
                                    + ")" + PL2303.byteLineToHexString(mybuffer, mOffset, i));
                        }
                        Log.d(TAG, count + ": mOffset: " + mOffset + ", i: " + i + ", curPos: "
                                + curPos);

                    }

                    newPacket(mybuffer, i);
                    // move offset to next packet
                    mOffset = (i + PACKET_SIZE_NORMAL_SPEED);
                    // With the loop's increment, i lands just past the packet, where scanning
                    // resumes.
                    i = i + PACKET_SIZE_NORMAL_SPEED - 1;

                }
            }
        }

        // With no packet in this call, mOffset moves to where the scan stopped, normally 13 bytes
        // before the write position, keeping a partly received packet. E.g. mOffset 0 and 20 bytes
        // written: i runs 0 to 6, stops at 7, and bytes 7-19 remain. After a found packet, later
        // bytes stay pending and are rescanned.
        if (!found) {
            // no packet found: drop the scanned bytes
            if (MerlinActivity.VERBOSE) {
                int throwAway = i - mOffset;
                if (throwAway > 0) {
                    Log.d(TAG, "not found Packet, throw away (" + throwAway
                            + ") " + PL2303.byteLineToHexString(mybuffer, mOffset, i));
                }
            }
            mOffset = i;
        }

    }

    @Override
    public void onNewData(byte[] data) {
        if (MerlinActivity.VERBOSE) {
            Log.d(TAG, "onNewData: " + PL2303.byteLineToHexString(data, 0, data.length));
        }
        // Each serial chunk is processed whole.
        process(data, data.length);
    }

    @Override
    public void onRunError(Exception e) {
        // A serial loop error ends the session stream through reset and is passed to status
        // listeners.
        Log.e(TAG, "error: " + e.getMessage(), e);
        if (mCurrentSessionListener != null) {
            mCurrentSessionListener.reset();
        }
        for (SensorStatusListener l : mSensorStatusListeners) {
            l.onRunError(e);
        }
    }

    @Override
    public void onTimeOut(Exception e) {
    }

    public void setIsUsbConnected(boolean b) {
        // Cached so status listeners added later receive this value.
        mLastIsUsbConnected = b;
        for (SensorStatusListener l : mSensorStatusListeners) {
            l.onIsUsbConnected(b);
        }
    }
}
