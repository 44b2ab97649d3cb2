/*
 * Connects a sensor's USB byte stream to a native parameter library through MXAdapter and turns
 * what the library reports into SpO2, pulse-rate, waveform and status updates for listeners.
 * initialize gets a native handle and starts a timer task that drives the library's periodic
 * processing every 10 ms, and deinitialize stops that timer and releases the handle. Bytes arrive
 * through onNewData, are cut by process into pieces of at most 2048 bytes and fed to
 * processHarrierData, which asks the library which parameter groups are ready, decodes each one
 * and then marks it consumed. The native handle in mMMXBIPtr is the state shared by the timer
 * thread, the data path and teardown.
 */
package com.dalvono.harrier.library.classes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.dalvono.harrier.jni.MMXBIBoardExcption;
import com.dalvono.harrier.jni.MMXBIDataEncodingEnums;
import com.dalvono.harrier.jni.MMXBIParamGroupReadyList;
import com.dalvono.harrier.jni.MMXBIParamGrp;
import com.dalvono.harrier.jni.MMXBIStateEnums;
import com.dalvono.harrier.jni.MMXBIStatusEnums;
import com.dalvono.harrier.jni.MXParamGrpConst;
import com.dalvono.harrier.jni.adapter.IMXAdapter;
import com.dalvono.harrier.jni.adapter.MXAdapter;
import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.protocol.BaseProtocol;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MX extends BaseProtocol implements IMXAdapter {

    private static final String TAG = "MX";
    /**
     * Both sets are placed in mParameterListeners by the constructor under PARAM_SPO2 and
     * PARAM_PR, and the publish loop in processHarrierData looks them up by those keys.
     * Copy-on-write sets let that loop iterate while listeners are added or removed on another
     * thread.
     */
    private CopyOnWriteArraySet<IProtocol.NewValueListener> mSpO2Listeners = new CopyOnWriteArraySet<IProtocol.NewValueListener>();
    private CopyOnWriteArraySet<IProtocol.NewValueListener> mPulseRateListeners = new CopyOnWriteArraySet<IProtocol.NewValueListener>();
    private Timer timer;
    private MSTimerTask msTimerTask;
    /**
     * Neither initialize nor deinitialize resets this counter, so after a restart the ticks
     * continue from the last value rather than from 0.
     */
    private long wProcessBITick = 0;
    /**
     * A value of 0 means there is no native handle. It is set only in setupNativeContext and
     * cleared only in resetMXLibrary; onNewData and the timer task test it before calling native
     * code.
     */
    private long mMMXBIPtr = 0;
    /**
     * Largest chunk handed to the native reader in one call, and the length of every sample array
     * passed to mmxbiGetData; process accepts at most twice this.
     */
    public static final int MMXBI_SERIAL_BUFF_LEN = 2048;
    /**
     * Number of non-waveform groups at the start of a session that are kept from the session
     * listener; see the increment of mPacketCount.
     */
    public static final long PACKET_DROP_AT_BEGINING = 3;
    private long mPacketCount = 0;
    /**
     * Created once in the constructor with this object as its callback target; every native call
     * goes through it.
     */
    private MXAdapter mAdapter = null;

    /**
     * Stores the handle, then schedules the task with a 10 ms first delay and 10 ms period. A
     * TimerTask can be scheduled only once, so timer and msTimerTask must be fresh objects, which
     * initialize creates just before calling here.
     */
    public void setupNativeContext(long mMMXBIPtr) {
        this.mMMXBIPtr = mMMXBIPtr;
        timer.schedule(msTimerTask, 10, 10);
    }

    public long getMMXBIPtr() {
        return mMMXBIPtr;
    }


    /**
     * Last status and state seen by checkMMXBIStates, starting as not-available and unknown, so
     * that a change is logged once instead of on every poll.
     */
    private MMXBIStatusEnums mCurrentMMXBIStatus = new MMXBIStatusEnums(MMXBIStatusEnums.MMXBIStatus.MMXBI_STATUS_NOT_AVAILABLE.getValue());
    private MMXBIStateEnums mCurrentMMXBIState = new MMXBIStateEnums(MMXBIStateEnums.MMXBIState.MMXBI_STATE_UNKNOWN.getValue());
    /**
     * Timer job bound to the current MX instance; a new one is created by each initialize because
     * a cancelled or already scheduled task cannot be scheduled again.
     */
    private class MSTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's own thread every 10 ms. The tick passed is the number of earlier
            // runs, starting at 0. It holds MX's lock, as deinitialize and processHarrierData do,
            // and skips a run that waited while deinitialize released the handle.
            synchronized (MX.this) {
                if (getMMXBIPtr() != 0) {
                    mAdapter.mmxbiProcessBI(getMMXBIPtr(), wProcessBITick++);
                }
            }
        }

        /**
         * Polls the native status and state and compares their numeric values with the cached
         * ones; only on a difference is the cache updated and the new name logged, so a steady
         * state produces no log lines.
         */
        private void checkMMXBIStates() {

            if (getMMXBIPtr() != 0) {
                MMXBIStatusEnums statusEnum = mAdapter.mmxbiGetStatus(getMMXBIPtr());
                if (mCurrentMMXBIStatus.getMMXBIStatus().getValue() != statusEnum.getMMXBIStatus().getValue()) {
                    mCurrentMMXBIStatus.setMMXBIStatus(statusEnum.getMMXBIStatus().getValue());
                    Log.d(TAG, "MMXBI status=" + statusEnum.getMMXBIStatus().toString());
                }

                MMXBIStateEnums stateEnum = mAdapter.mmxbiGetState(getMMXBIPtr());
                if (mCurrentMMXBIState.getMMXBIState().getValue() != stateEnum.getMMXBIState().getValue()) {
                    mCurrentMMXBIState.setStateValue(stateEnum.getMMXBIState().getValue());

                    Log.d(TAG, "MMXBI state=" + stateEnum.getMMXBIState().toString());
                }
            }

        }
    }

    /**
     * The listener sets must be in mParameterListeners before any data arrives, because the
     * publish loop in processHarrierData looks them up without a null check.
     */
    public MX(Context context) {
        super(context);

        /*
         * TODO: be able to handle additional parameters as needed if the
         * algorithm changes
         */
        mParameterListeners.put(ParameterConst.PARAM_SPO2, mSpO2Listeners);
        mParameterListeners.put(ParameterConst.PARAM_PR, mPulseRateListeners);

        // At this point the field initializer has just set mAdapter to null, so this branch runs
        // and the adapter is set up exactly once per instance.
        if (mAdapter == null) {
            mAdapter = new MXAdapter(this);
            mAdapter.nativeSetup(mAdapter);
        }
    }



    /** param group related var */
    private int mSpO2;
    /**
     * Decoded values from the SpO2 and pulse-rate groups; they keep their last values across
     * deinitialize and are read back through the getters when building Parameter objects.
     */
    private short mPulseRate;
    // TODO: these should be mmbi enums
    private int mSystemException;
    /** param group related var */
    private float mSpO2Confidence;
    private float mPulseRateConfidence;

    /**
     * Starting as the invalid flags means excSpO2Invalid and excPulseRateInvalid report true until
     * the first SpO2 or pulse-rate group is decoded, and again after deinitialize.
     */
    private short mSpO2Exception = MXParamGrpConst.HARBI_PARAM_SPO2_INVALID;
    private short mPulseRateException = MXParamGrpConst.HARBI_PARAM_PR_INVALID;

    /**
     * Filled from the board-failure group; a nonzero value takes priority over every other message
     * in buildException.
     */
    private short mBoardFailureCode;
    private short mDiagnosticFailureCode;



    // =========================================================
    // Init/Reset  ================
    // =========================================================

    public  long initMXLibrary() {
        // Returns the new native handle, or 0 on failure, without storing it; initialize passes a
        // nonzero handle to setupNativeContext.
        if (MerlinActivity.INFO)
            Log.i(TAG, "init");
        return mAdapter.mmxbiInit();
    }

    /**
     * Calls reset, shutdown and done on the handle in that order and then zeroes the field, so any
     * later caller that tests the handle sees 0 and skips native work; with no handle it does
     * nothing.
     */
    private void resetMXLibrary() {
        if (MerlinActivity.INFO)
            Log.i(TAG, "reset");
        if (getMMXBIPtr() != 0) {
            mAdapter.mmxbiReset(getMMXBIPtr());
            mAdapter.mmxbiShutdown(getMMXBIPtr());
            mAdapter.mmxbiDone(getMMXBIPtr());
            mMMXBIPtr = 0;
        }
    }


    //=========================================================
    // Driver requests
    //=========================================================

    @Override
    public boolean write(int timeout, byte[] buffer) {
        // The timeout argument is not used; the whole buffer is written, and false comes back both
        // when there is no connection and when the write fails.
        if (mConnection != null) {
            if (mConnection.write(buffer, buffer.length)) {
                return true;
            } else {
                Log.d(TAG, "Unable to write.");
            }
        }
        return false;
    }

    @Override
    public void setUsbSerialDriverBaudrate(int baudrate) {
        // Does nothing when there is no connection, so a baud rate requested before the connection
        // exists is not remembered.
        if (mConnection != null) {
            mConnection.setBaudRate(baudrate);
        }
    }

    /**
     * The driver argument is not stored; writes and baud changes go through mConnection instead.
     */
    public void setUsbSerialDriver(UsbSerialDriver serialDriver) {
    }

    /**
     * Being synchronized, this waits for any running timer task or data call to finish, so the
     * handle is not released in the middle of a native call.
     */
    @Override
    public synchronized void deinitialize() {
        super.deinitialize();

        mSystemException = 0;
        mBoardFailureCode = 0;
        mDiagnosticFailureCode = 0;
        mSpO2Exception = MXParamGrpConst.HARBI_PARAM_SPO2_INVALID;
        mPulseRateException = MXParamGrpConst.HARBI_PARAM_PR_INVALID;
        mPacketCount = 0;

        // The timer is cancelled before resetMXLibrary frees the handle, so no new tick is
        // scheduled against a handle being torn down.
        if (timer != null) {
            timer.cancel();
            timer = null;
            msTimerTask = null;
        }

        resetMXLibrary();
    }

    /**
     * Returns false when the native library gives no handle; in that case the new timer exists but
     * nothing is scheduled on it, and mMMXBIPtr stays at its previous value.
     */
    @Override
    public boolean initialize() {
        // A previous timer is cancelled so that repeated initialize calls never leave two timers
        // ticking the library.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        msTimerTask = new MSTimerTask();

        // This local shadows the field; the field itself changes only inside setupNativeContext.
        long mMMXBIPtr = initMXLibrary();
        if (mMMXBIPtr == 0) {
            Log.e(TAG, "unable to initialize mmbi layer");
            return false;
        } else {
            setupNativeContext(mMMXBIPtr);
            return true;
        }
    }

    // =========================================================
    // parsing function
    // =========================================================
    public synchronized void process(byte[] buffer, int dataBufferSize) {

        // Returning here drops the call without touching native state.
        if (buffer == null) {
            Log.w(TAG, "empty buffer!");
            return;
        }

        // Sizes above 4096 or at or below 0 are logged and dropped. Up to 2048 goes straight
        // through, and 2049 to 4096 is split in two; for 3000 bytes that is 2048 and then 952.
        if (dataBufferSize > 2 * MMXBI_SERIAL_BUFF_LEN || (dataBufferSize <= 0)) {
            Log.d(TAG, "unable to processs usb data, length=" + dataBufferSize);

        } else if (dataBufferSize <= MMXBI_SERIAL_BUFF_LEN) {
            processHarrierData(buffer, dataBufferSize);
        } else {

            /** since buffer is over size, we will read it in two time */

            int len = dataBufferSize - MMXBI_SERIAL_BUFF_LEN;

            // processHarrierData hands the whole array to the native reader and does not use its
            // length argument, so each piece is copied into an array of exactly its own size.
            byte[] tempBuffer = new byte[MMXBI_SERIAL_BUFF_LEN];

            System.arraycopy(buffer, 0, tempBuffer, 0, MMXBI_SERIAL_BUFF_LEN);
            processHarrierData(tempBuffer, MMXBI_SERIAL_BUFF_LEN);

            if (len > 0) {


                Log.d(TAG, "oversized buffer, length=" + dataBufferSize);
                byte[] tempBuffer2 = new byte[len];
                System.arraycopy(buffer, MMXBI_SERIAL_BUFF_LEN, tempBuffer2, 0, len);
                processHarrierData(tempBuffer2, len);
            }
        }

    }

    /**
     * Reads one chunk into the library, then walks the ready groups in the order given, decoding
     * each and clearing its ready flag after handling it. A group with a different waveform sample
     * count in its two channels ends the whole call early, skipping any later groups.
     */
    public synchronized void processHarrierData(byte[] buffer, int dataBufferSize) {

        if (buffer == null) {
            Log.w(TAG, "empty buffer!");
            return;
        }

        // Shared by every non-waveform read in this call; each mmxbiGetData overwrites them, so
        // only element 0 and the encoding at the last index are used right after each read.
        long[] arr_data = new long[MMXBI_SERIAL_BUFF_LEN];
        int[] arr_enc = new int[MMXBI_SERIAL_BUFF_LEN];
        int wNumReadyGrp = 0;
        int wCount = 0;
        int wCount2 = 0;

        // The native reader receives the whole array, not a length, which is why process trims
        // oversized input into exactly sized copies.
        MMXBIParamGroupReadyList mmxbiParamGroupReadyList = mAdapter.mmxbiReadMX(getMMXBIPtr(), buffer);

        
        if(mmxbiParamGroupReadyList == null) {
        	 Log.d(TAG, "failed to get MMXBIParamGroupReadyList via JNI");
        	 return;
        }
        
        // One wall-clock timestamp in milliseconds is shared by every waveform sample and
        // parameter published from this chunk.
        long timeStamp = new Date().getTime();

        // The map is created once per call, outside the group loop, and emptied once its entries
        // are published, so each value goes out once, from the group that read it.
        HashMap<Integer, Parameter> map = new HashMap<Integer, Parameter>();

        /** Start parsing the packet */
        if (mmxbiParamGroupReadyList.isReady() == true) {

            // Each index below is a position in the ready list, not a group id; the enum is read
            // back per index.
            wNumReadyGrp = mmxbiParamGroupReadyList.getNumReadyParamGroup();

            for (int i = 0; i < wNumReadyGrp; i++) {
                MMXBIParamGrp.MMXBIParamGrpEnums mmxbiParamGrpEnums = mmxbiParamGroupReadyList
                        .getMMXBIParamGrp(i);

                // Waveform groups are handled apart from the rest: they publish no parameters, do
                // not count toward mPacketCount and skip the session update.
                if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_INT_HARBI_WAVEFORM == mmxbiParamGrpEnums) {

                    long[] arr_waveform_data = new long[MMXBI_SERIAL_BUFF_LEN];
                    int[] arr_waveform_enc = new int[MMXBI_SERIAL_BUFF_LEN];

                    long[] arr_waveform_data2 = new long[MMXBI_SERIAL_BUFF_LEN];
                    int[] arr_waveform_enc2 = new int[MMXBI_SERIAL_BUFF_LEN];

                    Arrays.fill(arr_waveform_data, 0);
                    Arrays.fill(arr_waveform_data2, 0);

                    // Channel 3 holds the sample values and channel 5 their quality; the two are
                    // read with the same length so sample i of one pairs with sample i of the
                    // other.
                    final int MMXBI_PARAM_WAVEFORM_POSTPREFILTER_DATA_INDEX = 3;
                    final int MMXBI_PARAM_WAVEFORM_POSTPREFILTER_QUALITY_DATA_INDEX = 5;

                    wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                            mmxbiParamGrpEnums.getValue(),
                            MMXBI_PARAM_WAVEFORM_POSTPREFILTER_DATA_INDEX,
                            MMXBI_SERIAL_BUFF_LEN, arr_waveform_data,
                            arr_waveform_enc);

                    wCount2 = mAdapter.mmxbiGetData(getMMXBIPtr(),
                            mmxbiParamGrpEnums.getValue(),
                            MMXBI_PARAM_WAVEFORM_POSTPREFILTER_QUALITY_DATA_INDEX,
                            MMXBI_SERIAL_BUFF_LEN, arr_waveform_data2,
                            arr_waveform_enc2);

                    // Samples and qualities are matched by index, so a count mismatch logs both
                    // counts and returns from the whole call, leaving this group's ready flag set.
                    if (wCount != wCount2) {
                        Log.d(TAG, "wCount =" + wCount + " wCount2= " + wCount2);
                        return;
                    } else {

                        if (wCount >= 1) {
                            // The dividers come from the encoding of the last sample (wCount - 1),
                            // so every sample in this group shares one scale.
                            int dataDivider = (int)getEncodingDivider(mAdapter, getMMXBIPtr(), arr_waveform_enc[wCount - 1]);
                            float encodingDivider = getEncodingDivider(mAdapter, getMMXBIPtr(), arr_waveform_enc2[wCount - 1]);
                            for (int wCntr = 0; wCntr < wCount; wCntr++) {
                                // The raw long is sign-extended, then divided by the divider.
                                // With divider 10, a raw value of 0xFF38 yields -20.
                                int data = signExtension(arr_waveform_data[wCntr]) / dataDivider;
                             
                                // The raw value is divided first, then sign-extended, and & 0x7F
                                // keeps the low seven bits, giving 0 to 127; a raw 0xC0 with
                                // divider 1 becomes 192 and then 64.
                                int quality = signExtension(arr_waveform_data2[wCntr] / (int)encodingDivider) & 0x7F; //0-127
                                // Dividing by 128 rather than 127 makes the top value 127/128,
                                // about 0.992, so the scaled quality never reaches 1.0; 64 becomes
                                // 0.5.
                                float scaledQuality = quality/128.0f; //the value should now fall within 0-1.0f;

                                if (mWaveListener != null ){
                                    mWaveListener.newValue(timeStamp, data, scaledQuality);
                                }
                                
                                // check if a heartbeat should occur
                                if (scaledQuality > 0 && mHeartBeatListener != null ){
                                	// A beat is signalled for every sample whose quality is above
                                	// 0, so one chunk can produce many beats.
                                	mHeartBeatListener.beat();
                                }
                            }
                        }
                       
                    }

                } else {

                    // Indices 0, 1 and 2 of this group hold the SpO2 value, its quality and its
                    // exception bits; each read reuses arr_data and arr_enc.
                    if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_FUNC_SPO2 == mmxbiParamGrpEnums) {

                        final int MMXBI_PARAM_SPO2_INDEX = 0;
                        final int MMXBI_PARAM_SPO2_QUALITY_INDEX = 1;
                        final int MMXBI_PARAM_SPO2_EXCEPTION_INDEX = 2;

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_SPO2_INDEX, MMXBI_SERIAL_BUFF_LEN,
                                arr_data, arr_enc);

                        if (wCount >= 1) {
                            // Only the first sample is used, scaled by the divider for the last
                            // sample's encoding and rounded; a raw 975 with a divide-by-10
                            // encoding gives 97.5 and then 98.
                            mSpO2 = Math.round(arr_data[0]
                                    / getEncodingDivider(mAdapter, getMMXBIPtr(),
                                    arr_enc[wCount - 1]));
                        }

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_SPO2_QUALITY_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            // The short cast drops any fraction before the value is widened back
                            // to float; 955 with divider 10 gives 95.5 and is stored as 95.
                            mSpO2Confidence = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_SPO2_EXCEPTION_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            mSpO2Exception = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));

                        }

                        // The entry is put even when all three reads returned 0 samples, in which
                        // case listeners receive the values from the previous SpO2 group.
                        map.put(ParameterConst.PARAM_SPO2, new Parameter(getSpO2(), getSpO2Confidence(),
                                getSpO2Exception()));
                        
                        // Update HeartBeat SpO2 Value
                        if ( mHeartBeatListener != null ){
                        	// The heartbeat listener is given the SpO2 value just stored, ahead of
                        	// the per-parameter listeners, which are called after this group's
                        	// branch.
                        	mHeartBeatListener.setSpO2Value(getSpO2());
                        }
                      
                    } else if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_PR == mmxbiParamGrpEnums) {

                        // Same layout as the SpO2 group: value, quality and exception bits at
                        // indices 0, 1 and 2.
                        final int MMXBI_PARAM_PR_INDEX = 0;
                        final int MMXBI_PARAM_PR_QUALITY_INDEX = 1;
                        final int MMXBI_PARAM_PR_EXCEPTION_INDEX = 2;

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_PR_INDEX, MMXBI_SERIAL_BUFF_LEN,
                                arr_data, arr_enc);

                        if (wCount >= 1) {
                            // Cast to short after division, so a raw 725 with divider 10 becomes
                            // 72.5 and is stored as 72.
                            mPulseRate = (short) (arr_data[0] /getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_PR_QUALITY_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            mPulseRateConfidence = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_PR_EXCEPTION_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            mPulseRateException = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));

                        }
                        
                        map.put(ParameterConst.PARAM_PR, new Parameter(getPulseRate(),
                                getPulseRateConfidence(), getPulseRateException()));

                    } else if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_SYS_EXC == mmxbiParamGrpEnums) {

                        /** when we get a sys exc, publish a new status */

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(), 0,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        // Status listeners are notified each time this group arrives, even when
                        // the count was 0 and the exception value did not change.
                        if (wCount >= 1) {
                            mSystemException = (int) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }
                        
                        
                        // For every listener, onNewDataSet comes first and setData second;
                        // buildException also reads the board and diagnostic codes and the SpO2
                        // and pulse-rate exceptions stored by earlier groups.
                        for (IProtocol.SensorStatusListener listener : mSensorStatusListeners) {
                            listener.onNewDataSet();
                            listener.setData(buildException());
                        }

                    } else if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_VERSION == mmxbiParamGrpEnums) {
                        // Only index 2 of the version group is read, and the result replaces
                        // mSWVersion.
                        final int MMXBI_PARAM_VERSION_BUILD_INDEX = 2;

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_VERSION_BUILD_INDEX, MMXBI_SERIAL_BUFF_LEN,
                                arr_data, arr_enc);

                        if (wCount >= 1) {
                            mSWVersion = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }
                    }
                    else if (MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_BOARD_FAIL == mmxbiParamGrpEnums) {

                        // Index 0 carries the board-failure code and index 1 the
                        // diagnostic-failure code. These codes reach status listeners only through
                        // buildException, which runs here on the next system-exception group.
                        final int MMXBI_PARAM_BOARD_FAIL_INDEX = 0;
                        final int MMXBI_PARAM_DIAGNOSTIC_FAIL_INDEX = 1;

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_BOARD_FAIL_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            mBoardFailureCode = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }

                        wCount = mAdapter.mmxbiGetData(getMMXBIPtr(),
                                mmxbiParamGrpEnums.getValue(),
                                MMXBI_PARAM_DIAGNOSTIC_FAIL_INDEX,
                                MMXBI_SERIAL_BUFF_LEN, arr_data, arr_enc);

                        if (wCount >= 1) {
                            mDiagnosticFailureCode = (short) (arr_data[0] / getEncodingDivider(
                                    mAdapter, getMMXBIPtr(), arr_enc[wCount - 1]));
                        }

                    }

                    // publish any changed paramters
                    for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext(); ) {
                        Integer key = it.next();

                        // The map can hold only PARAM_SPO2 and PARAM_PR, so this lookup always
                        // returns one of the sets registered in the constructor.
                        for (IProtocol.NewValueListener l : mParameterListeners.get(key)) {
                            l.newValue(timeStamp, map.get(key));
                        }
                    }
                    map.clear();

                    // call update for each session
                    if (mCurrentSessionListener != null) {
                        // TODO: update the waveform here if necessary

                        if (mPacketCount > PACKET_DROP_AT_BEGINING) {

                            // Being on the finger depends only on the off-patient bit; the other
                            // system exception bits do not affect it.
                            if (!excSensorOffPatient()) {
                                mIsSensorOnFinger = true;
                            } else {
                                mIsSensorOnFinger = false;
                            }

                            // When isMonitoring holds, the session gets both current values in one
                            // SparseArray; otherwise the session is reset, for example while the
                            // pulse search bit is set.
                            if (isMonitoring()) {

                                SparseArray<Parameter> array = new SparseArray<>();
                                array.put(ParameterConst.PARAM_SPO2, new Parameter(getSpO2(), getSpO2Confidence(),
                                        getSpO2Exception()));
                                array.put(ParameterConst.PARAM_PR, new Parameter(getPulseRate(),
                                        getPulseRateConfidence(), getPulseRateException()));
                                mCurrentSessionListener.newValues(timeStamp, array);
                            } else {
                                mCurrentSessionListener.reset();
                            }

                        }

                    }

                    // Only non-waveform groups are counted. With the limit of 3, counts 0 to 3
                    // skip the session block, so the fifth such group after initialize or
                    // deinitialize is the first to reach the session listener.
                    mPacketCount++;
                }

                // Runs for every group type that finishes its branch, telling the library this
                // group has been consumed.
                mAdapter.mmxbiClearDataReady(getMMXBIPtr(), mmxbiParamGrpEnums.getValue());
            }

        }
	}
    
    

    /**
     * Maps the encoding that the library reports for a key to its fixed-point scale. A
     * divide-by-100 encoding turns a raw 9750 into 97.5, and an encoding not listed yields 1,
     * leaving the value as is.
     */
    private float getEncodingDivider(MXAdapter adapter, long mmxbiPtr, int encodingKey) {

        MMXBIDataEncodingEnums.MMXBIDataEncoding encoding = adapter.mmxbiGetDataEncoding(mmxbiPtr, encodingKey)
                .getMMXBIDataEncoding();

        switch (encoding) {

            case MMXBI_DATA_INT16_10:
            case MMXBI_DATA_UINT16_10:
                return 10.0f;

            case MMXBI_DATA_INT16_100:
            case MMXBI_DATA_UINT16_100:
                return 100.0f;

            case MMXBI_DATA_INT32_1000:
            case MMXBI_DATA_INT16_1000:
            case MMXBI_DATA_UINT16_1000:
                return 1000.0f;

            case MMXBI_DATA_UINT16_10000:
            case MMXBI_DATA_INT16_10000:
                return 10000.0f;

            default:
                return 1.0f;
        }
    }

    @Override
    public synchronized void onNewData(final byte[] buf) {
        // Bytes that arrive before initialize succeeds, or after deinitialize clears the handle,
        // are dropped here.
        if (getMMXBIPtr() != 0) {
            process(buf, buf.length);
        }
    }

    @Override
    public void onDescriptorWrite() {
    }

    @Override
    public void onTimeOut(Exception e) {
        // The exception is not inspected; every timeout sends the same USB restart broadcast
        // through the context.
        Intent intent = new Intent(USBConnection.ACTION_RESTART_USB);
        mContext.sendBroadcast(intent);
    }



    //=========================================================
    // SPO2 methods
    //=========================================================
    public int getSpO2() {
        return mSpO2;
    }

    public short getPulseRate() {
        return mPulseRate;
    }

    public int getSystemException() {
        return mSystemException;
    }

    /**
     * True when any bit is set, including bits that none of the exc methods below test.
     */
    public boolean hasSystemException() {
        return (mSystemException != 0);
    }

    public boolean isMonitoring() {
        // Interference and low perfusion are not among the blocking conditions, so monitoring
        // continues while only those bits are set.
        return !excDefectiveSensor()
                && !excSensorInitializing()
                && !excSensorOffPatient()
                && !excPulseSearch()
                && !excCheckSensorConnection() ? true : false; // Motion ?
    }

    public boolean excDefectiveSensor() {
        // Each exc method masks mSystemException with one constant and compares the result with
        // that constant, so a mask of several bits is true only when all of them are set.
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_DefectiveSensor) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_DefectiveSensor;
    }

    public boolean excSensorInitializing() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_SensorInitializing) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_SensorInitializing;
    }

    public boolean excSensorOffPatient() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_SensorOffPatient) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_SensorOffPatient;
    }

    public boolean excPulseSearch() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_PulseSearch) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_PulseSearch;
    }

    public boolean excInterferenceDetected() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_InterferenceDetected) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_InterferenceDetected;
    }

    public boolean excLowPerfusion() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_LowPerfusion) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_LowPerfusion;
    }

    public boolean excCheckSensorConnection() {
        return (mSystemException & MMXBIBoardExcption.MSYSDEFS_MX_EXC_CheckSensorConnection) == MMXBIBoardExcption.MSYSDEFS_MX_EXC_CheckSensorConnection;
    }

    public float getSpO2Confidence() {
        return mSpO2Confidence;
    }

    public float getPulseRateConfidence() {
        return mPulseRateConfidence;
    }

    public short getSpO2Exception() {
        return mSpO2Exception;
    }

    public short getPulseRateException() {
        return mPulseRateException;
    }

    public boolean hasSpO2Exception() {
        // Starts true, because the field holds the invalid flag until the first SpO2 group is
        // decoded.
        return (mSpO2Exception != 0);
    }

    public boolean excSpO2LowSigIq() {
        return (mSpO2Exception & MXParamGrpConst.HARBI_PARAM_SPO2_LOW_SIG_IQ) == MXParamGrpConst.HARBI_PARAM_SPO2_LOW_SIG_IQ;
    }

    public boolean excSpO2Invalid() {
        // Tests the same flag the field is reset to, so this is true from construction and after
        // deinitialize until the library reports otherwise.
        return (mSpO2Exception & MXParamGrpConst.HARBI_PARAM_SPO2_INVALID) == MXParamGrpConst.HARBI_PARAM_SPO2_INVALID;
    }

    public boolean excSpO2Startup() {
        return (mSpO2Exception & MXParamGrpConst.HARBI_PARAM_SPO2_STARTUP) == MXParamGrpConst.HARBI_PARAM_SPO2_STARTUP;
    }

    //=========================================================
    // Pulse Rate methods
    //=========================================================

    public boolean hasPulseRateException() {
        // The pulse-rate checks follow the SpO2 pattern, tested against mPulseRateException, which
        // starts as the invalid flag.
        return (mPulseRateException != 0);
    }

    public boolean excPulseRateLowConfidence() {
        return (mPulseRateException & MXParamGrpConst.HARBI_PARAM_PR_LOW_CONF) == MXParamGrpConst.HARBI_PARAM_PR_LOW_CONF;
    }

    public boolean excPulseRateInvalid() {
        return (mPulseRateException & MXParamGrpConst.HARBI_PARAM_PR_INVALID) == MXParamGrpConst.HARBI_PARAM_PR_INVALID;
    }

    public boolean excPulseRateStartup() {
        return (mPulseRateException & MXParamGrpConst.HARBI_PARAM_PR_STARTUP) == MXParamGrpConst.HARBI_PARAM_PR_STARTUP;
    }

    public short getDiagnosticFailureCode() {
        return this.mDiagnosticFailureCode;
    }

    public short getBoardFailureCode() {
        return this.mBoardFailureCode;
    }

    // =========================================================
    // Setter/Getter and private methods
    // =========================================================

    @Override
    public void clearDeviceHistory() {

    }

    /**
     * Builds a status, title and description from the stored codes using string resources. Earlier
     * checks win: board failure, then diagnostic failure, then one system exception, then SpO2 or
     * pulse-rate exceptions.
     */
    public ExceptionBuilder buildException() {
        Resources res = mContext.getResources();
        ExceptionBuilder builder = new ExceptionBuilder();

        // The failure codes are formatted into their strings, so a board code of 5 appears in both
        // the status and the description.
        if (getBoardFailureCode() != 0) {
            builder.setStatus(res.getString(R.string.exc_board_failure, mBoardFailureCode));
            builder.setTitle(res.getString(R.string.popup_status_title));
            builder.setDescription(res.getString(R.string.popup_exc_board_failure, mBoardFailureCode));
        } else if (getDiagnosticFailureCode() != 0) {
            builder.setStatus(res.getString(R.string.exc_diagnostic_failure,
                    mDiagnosticFailureCode));
            builder.setTitle(res.getString(R.string.popup_status_title));
            builder.setDescription(res.getString(R.string.popup_exc_diagnostic_failure, mDiagnosticFailureCode));
        } else {
            StringBuilder status = new StringBuilder();
            builder.setTitle(res.getString(R.string.popup_status_title));

            //Waveform Exceptions.
            if (excSensorOffPatient()) {
                // Only the first system exception in this order is reported; with both the
                // off-patient and the pulse search bits set, just the off-patient message appears.
                status.append(res.getString(R.string.exc_sensor_off_patient));
                builder.setDescription(res.getString(R.string.popup_exc_sensor_off_patient));
            } else if (excInterferenceDetected()) {
                status.append(res.getString(R.string.exc_interference_detected));
                builder.setDescription(res.getString(R.string.popup_exc_interference_detected));
            } else if (excPulseSearch()) {
                status.append(res.getString(R.string.exc_pulse_search));
                builder.setDescription(res.getString(R.string.popup_exc_pulse_search));
            } else if (excLowPerfusion()) {
                status.append(res.getString(R.string.exc_low_perfusion));
                builder.setDescription(res.getString(R.string.popup_exc_low_perfusion));
            } else if (excDefectiveSensor()) {
                status.append(res.getString(R.string.exc_defective_sensor));
                builder.setDescription(res.getString(R.string.popup_exc_defective_sensor));
            } else if (excSensorInitializing()) {
                status.append(res.getString(R.string.exc_sensor_initializing));
                builder.setDescription(res.getString(R.string.popup_exc_sensor_initializing));
            } else if (excCheckSensorConnection()) {
                status.append(res.getString(R.string.exc_check_sensor_connection));
                builder.setDescription(res.getString(R.string.popup_exc_check_sensor_connection));
            } else {
                // With no system exception this sets the waveform title, which the SpO2 or
                // pulse-rate branch below may replace.
                builder.setTitle(res.getString(R.string.popup_waveform_title));
                builder.setDescription(res.getString(R.string.popup_waveform_desc));
            }


            // A system exception message takes priority; the parameter exceptions are checked only
            // when none was found.
            if (status.length() > 0) {
                builder.setStatus(status.toString());
            } else {

                if (excSpO2LowSigIq()) {
                    builder.setStatus(res.getString(R.string.param_exc_spo2_low_sig_iq));
                    builder.setTitle(res.getString(R.string.popup_param_exc_spo2_low_sig_iq_title));
                    builder.setDescription(res.getString(R.string.popup_param_exc_spo2_low_sig_iq));
                } else if (excPulseRateLowConfidence()) {
                    builder.setStatus(res.getString(R.string.param_exc_pr_low_confience));
                    builder.setTitle(res.getString(R.string.popup_param_exc_pr_low_confience_title));
                    builder.setDescription(res.getString(R.string.popup_param_exc_pr_low_confience));
                } else {
                    // An empty status marks that nothing needs reporting.
                    builder.setStatus("");
                }
            }
        }

        return builder;
    }

    @Override
    public void getSessionSummaryRecord(final int id) {
    }

    @Override
    public String sensorName()
    {
        // Both names come from string resources, so they follow the device locale.
        return mContext.getResources().getString(R.string.harrier_sensor_name);
    }

    @Override
    public String moduleInfoName()
    {
        return mContext.getResources().getString(R.string.harrier_module_info_name);
    }

    @Override
    public void setTrendSessionSummaryListener(IProtocol.TrendSessionSummaryListener listener) { }

    @Override
    public void getDeviceInfo()
    {

    }

    /**
     * Treats the low 16 bits of the value as a signed 16-bit number and widens it to int; any
     * higher bits are discarded.
     */
    private int signExtension(long data) {

        int signedData = 0;

        // Masking first means 0x12345 is handled as 0x2345.
        signedData = (int)(data& 0xffff);

        // When bit 15 is set the upper 16 bits are filled with ones, so 0x8000 becomes -32768,
        // while 0x7FFF stays 32767.
        if ((data & 0x8000) > 0) {
            signedData = signedData | 0xffff0000;
        }

        return signedData;
    }

}
