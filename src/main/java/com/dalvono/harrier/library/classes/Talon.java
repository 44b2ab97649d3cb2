package com.dalvono.harrier.library.classes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.protocol.BaseProtocol;
import com.dalvono.merlin.library.sensor.TalonConst;
import com.dalvono.merlin.library.trend.ParameterSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Bluetooth LE protocol of the wireless module, fed by {@link BluetoothLEConnection} with the raw
 * notifications of the incoming characteristic.
 * <p>
 * <b>Frame layout</b> (both directions, every multi-byte field little endian):
 * <pre>
 * SOM(1) = 0x77 | CMD(1) | LEN(1) | PAYLOAD(LEN) | CRC(2)
 * </pre>
 * CRC is CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection, no final
 * XOR) over CMD, LEN and PAYLOAD, sent low byte first. A frame is LEN + 5 bytes, at most 260.
 * Notifications arrive in pieces of at most 20 bytes and are reassembled here. A frame whose CRC
 * fails is dropped and the search for the next SOM restarts one byte after the bad SOM.
 * <p>
 * <b>Commands sent</b> (payload):
 * <ul>
 * <li>CMD_GET_DEVICE_INFO: empty.</li>
 * <li>CMD_SET_CLOCK: UTC_SECONDS u32, UTC_OFFSET_MINUTES s16.</li>
 * <li>CMD_ENABLE_STREAM: ENABLE u8 (1 = stream waveform and parameter frames).</li>
 * <li>CMD_GET_TREND_RECORD: RECORD_ID u16.</li>
 * <li>CMD_CLEAR_ALL_TREND: empty.</li>
 * </ul>
 * <b>Frames received</b> (payload):
 * <ul>
 * <li>CMD_GET_DEVICE_INFO reply: DSP_VERSION u16 (one nibble per digit, 0x1234 is "1.2.3.4"),
 * PARAM_MASK u16 (parameters the device measures), OLDEST_TREND_ID u16, NEWEST_TREND_ID u16,
 * SYSTEM_EXCEPTION u32. Trend record ids start at 1, grow by one per record and are not reused
 * after a clear; 0 in both id fields means no record is stored.</li>
 * <li>CMD_PARAMETERS: PARAM_MASK u16, SYSTEM_EXCEPTION u32 (TalonConst.TalonSystemException
 * bits), then for each mask bit set, from bit 0 up: VALUE u16, CONFIDENCE u8 (percent),
 * EXCEPTION u16 (TalonConst.ParameterExceptions bits).</li>
 * <li>CMD_WAVEFORMS: SEQ u8 (frame counter, wraps at 255), then samples of 3 bytes each: PLETH
 * s16 and SIG_IQ u8. SIG_IQ is 0 except on the sample where a pulse is detected, where it holds
 * the signal quality 1..127; one sample is taken every getSamplingInterval() ms.</li>
 * <li>CMD_GET_TREND_RECORD reply: RECORD_ID u16, DURATION u32 (seconds), PARAM_MASK u16, then for
 * each mask bit set, from bit 0 up: MIN u16, MAX u16, AVG u16, LAST u16 (0xFFFF when not
 * available).</li>
 * <li>CMD_ACK: ACKED_CMD u8. CMD_NACK: NACKED_CMD u8, ERROR u8 (TalonConst.ERROR_*).</li>
 * </ul>
 * Values use the mask order of TalonConst.ParameterBitMasks (SpO2, PR, PVI, PI, RRp) and are
 * mapped to the ParameterConst ids (1, 2, 8, 4, 16). SpO2 (%), PR (bpm), PVI (%) and RRp (rpm)
 * are whole numbers; PI is sent in hundredths.
 * <p>
 * <b>Writes</b> are queued and go out only after onDescriptorWrite, one at a time: the next one is
 * written when the reply (same CMD, or ACK/NACK naming it) to the previous one arrives, or when it
 * timed out. A refused write is retried shortly after, since only one GATT operation may be
 * pending.
 */
public class Talon extends BaseProtocol {

    private static final String TAG = "Talon";

    private static final int HEADER_SIZE = 3; // SOM, CMD, LEN
    private static final int CRC_SIZE = 2;
    private static final int FRAME_OVERHEAD = HEADER_SIZE + CRC_SIZE;
    private static final int MAX_BUFFER_SIZE = 1024;

    private static final int PARAMETER_BLOCK_SIZE = 5;
    private static final int TREND_BLOCK_SIZE = 8;
    private static final int WAVE_SAMPLE_SIZE = 3;
    private static final int INVALID_TREND_VALUE = 0xFFFF;

    private static final long REPLY_TIMEOUT = 1000;
    private static final long WRITE_RETRY_DELAY = 100;
    private static final int MAX_WRITE_RETRIES = 10;
    private static final int MAX_SEND_ATTEMPTS = 3;
    private static final int MAX_QUEUED_COMMANDS = 16;

    /**
     * Sampling interval used while no connection is set.
     */
    private static final int DEFAULT_SAMPLING_INTERVAL = 32;

    /**
     * A waveform timestamp further than this from the wall clock is moved back to the wall clock.
     */
    private static final long WAVE_RESYNC_LIMIT = 1000;

    /**
     * Talon mask bits in the order values follow in a frame, and the ParameterConst id and value
     * scale of each. TalonConst puts PVI on bit 2 and PI on bit 3, the reverse of ParameterConst.
     */
    private static final short[] MASK_BITS = {
            TalonConst.ParameterBitMasks.MASK_SPO2,
            TalonConst.ParameterBitMasks.MASK_PR,
            TalonConst.ParameterBitMasks.MASK_PVI,
            TalonConst.ParameterBitMasks.MASK_PI,
            TalonConst.ParameterBitMasks.MASK_RRp};
    private static final int[] MASK_PARAMS = {
            ParameterConst.PARAM_SPO2,
            ParameterConst.PARAM_PR,
            ParameterConst.PARAM_PVI,
            ParameterConst.PARAM_PI,
            ParameterConst.PARAM_RRp};
    private static final float[] MASK_SCALES = {1f, 1f, 1f, 100f, 1f};

    private CopyOnWriteArraySet<NewValueListener> mSpO2Listeners = new CopyOnWriteArraySet<NewValueListener>();
    private CopyOnWriteArraySet<NewValueListener> mPulseRateListeners = new CopyOnWriteArraySet<NewValueListener>();
    private CopyOnWriteArraySet<NewValueListener> mPerfusionIndexListeners = new CopyOnWriteArraySet<NewValueListener>();
    private CopyOnWriteArraySet<NewValueListener> mPlethVariabilityIndexListeners = new CopyOnWriteArraySet<NewValueListener>();
    private CopyOnWriteArraySet<NewValueListener> mRespirationRateListeners = new CopyOnWriteArraySet<NewValueListener>();

    private TrendSessionSummaryListener mTrendSessionSummaryListener = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final byte[] mRxBuffer = new byte[MAX_BUFFER_SIZE];
    private int mRxLength = 0;

    /**
     * True once onDescriptorWrite has come; writes wait in mCommandQueue until then.
     */
    private boolean mIsReady = false;
    private final LinkedList<byte[]> mCommandQueue = new LinkedList<byte[]>();
    private byte[] mPendingCommand = null;
    private int mPendingAttempts = 0;
    private int mWriteRetries = 0;

    private boolean mHasDeviceInfo = false;
    private int mOldestTrendId = 0;
    private int mNewestTrendId = 0;

    private boolean mIsFetchingTrend = false;

    private int mSystemException = 0;
    private short mSpO2Exception = 0;
    private short mPulseRateException = 0;
    private short mPerfusionIndexException = 0;

    private long mLastWaveTs = -1;
    private int mLastWaveSeq = -1;

    private final Runnable mReplyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onReplyTimeout();
        }
    };

    private final Runnable mWriteRetryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (Talon.this) {
                if (mPendingCommand != null) {
                    transmitPendingCommand();
                }
            }
        }
    };

    public Talon(Context context) {
        super(context);
        // mParameterListeners stays empty until the device tells which parameters it measures,
        // so getParameterList() lists only those (see updateAvailableParameters).
    }

    // =========================================================
    // IProtocol
    // =========================================================

    /**
     * Runs before service discovery, so nothing can be written yet; it only starts from a clean
     * state.
     */
    @Override
    public synchronized boolean initialize() {
        resetLink();
        return mConnection != null;
    }

    @Override
    public synchronized void deinitialize() {
        super.deinitialize();

        resetLink();
        mHasDeviceInfo = false;
        mOldestTrendId = 0;
        mNewestTrendId = 0;
        mSystemException = 0;
        mSpO2Exception = 0;
        mPulseRateException = 0;
        mPerfusionIndexException = 0;
    }

    /**
     * Notifications are on: asks for the device info, sets the device clock and enables the
     * stream. Only the first call per connection does this.
     */
    @Override
    public synchronized void onDescriptorWrite() {
        if (mIsReady) {
            return;
        }
        mIsReady = true;

        enqueueCommand(TalonConst.CMD_GET_DEVICE_INFO, new byte[0]);
        enqueueCommand(TalonConst.CMD_SET_CLOCK, clockPayload());
        enqueueCommand(TalonConst.CMD_ENABLE_STREAM, new byte[]{1});
        sendNextCommand();
    }

    @Override
    public synchronized void onNewData(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return;
        }

        // After parsing, at most one partial frame (< 261 bytes) is left, so a notification only
        // overflows if it is larger than any BLE packet.
        if (buffer.length > MAX_BUFFER_SIZE - mRxLength) {
            Log.w(TAG, "Receive buffer overflow, dropping " + mRxLength + " bytes");
            mRxLength = 0;
            if (buffer.length > MAX_BUFFER_SIZE) {
                return;
            }
        }
        System.arraycopy(buffer, 0, mRxBuffer, mRxLength, buffer.length);
        mRxLength += buffer.length;

        parseFrames();
    }

    @Override
    public void onTimeOut(Exception e) {
        // The BLE connection never reports read timeouts; command timeouts are handled here.
        Log.w(TAG, "Connection timeout", e);
    }

    @Override
    public synchronized void setTrendSessionSummaryListener(TrendSessionSummaryListener listener) {
        mTrendSessionSummaryListener = listener;
        // The device info asked for at connection time is usually answered before anyone
        // listens, so a new listener gets a fresh answer to start its record fetch from.
        if (listener != null && mIsReady) {
            getDeviceInfo();
        }
    }

    @Override
    public synchronized void getDeviceInfo() {
        enqueueCommand(TalonConst.CMD_GET_DEVICE_INFO, new byte[0]);
    }

    /**
     * Fetches the trend records from sessionId up to the newest one, one request per record, and
     * hands each to newTrendSessionSummary. A call made while a fetch runs is ignored.
     */
    @Override
    public synchronized void getSessionSummaryRecord(int sessionId) {
        if (mIsFetchingTrend) {
            return;
        }

        int id = sessionId;
        if (mHasDeviceInfo) {
            if (mNewestTrendId == 0 || id > mNewestTrendId) {
                return;
            }
            if (id < mOldestTrendId) {
                id = mOldestTrendId;
            }
        }
        if (id < 1) {
            id = 1;
        }

        mIsFetchingTrend = true;
        requestTrendRecord(id);
    }

    @Override
    public synchronized void clearDeviceHistory() {
        enqueueCommand(TalonConst.CMD_CLEAR_ALL_TREND, new byte[0]);
    }

    @Override
    public String sensorName() {
        return mContext.getResources().getString(R.string.talon_module_info_name);
    }

    @Override
    public String moduleInfoName() {
        return mContext.getResources().getString(R.string.talon_module_info_name);
    }

    // =========================================================
    // Frame reception
    // =========================================================

    private void parseFrames() {
        int offset = 0;

        while (true) {
            while (offset < mRxLength && mRxBuffer[offset] != TalonConst.SOM) {
                offset++;
            }
            if (mRxLength - offset < FRAME_OVERHEAD) {
                break;
            }

            byte cmd = mRxBuffer[offset + 1];
            if (!isKnownReply(cmd)) {
                // Not a frame start: skip this SOM without waiting for a length that means nothing.
                offset++;
                continue;
            }

            int length = mRxBuffer[offset + 2] & 0xFF;
            int frameSize = length + FRAME_OVERHEAD;
            if (mRxLength - offset < frameSize) {
                break;
            }

            int crcOffset = offset + HEADER_SIZE + length;
            int received = (mRxBuffer[crcOffset] & 0xFF) | ((mRxBuffer[crcOffset + 1] & 0xFF) << 8);
            if (crc16(mRxBuffer, offset + 1, length + 2) != received) {
                Log.w(TAG, "CRC error, resynchronizing");
                offset++;
                continue;
            }

            byte[] payload = Arrays.copyOfRange(mRxBuffer, offset + HEADER_SIZE, crcOffset);
            offset += frameSize;
            handleFrame(cmd, payload);
        }

        System.arraycopy(mRxBuffer, offset, mRxBuffer, 0, mRxLength - offset);
        mRxLength -= offset;
    }

    private static boolean isKnownReply(byte cmd) {
        return cmd == TalonConst.CMD_GET_DEVICE_INFO
                || cmd == TalonConst.CMD_WAVEFORMS
                || cmd == TalonConst.CMD_PARAMETERS
                || cmd == TalonConst.CMD_GET_TREND_RECORD
                || cmd == TalonConst.CMD_ACK
                || cmd == TalonConst.CMD_NACK;
    }

    private void handleFrame(byte cmd, byte[] payload) {
        switch (cmd) {
            case TalonConst.CMD_PARAMETERS:
                handleParameters(payload);
                break;
            case TalonConst.CMD_WAVEFORMS:
                handleWaveforms(payload);
                break;
            case TalonConst.CMD_GET_DEVICE_INFO:
                completeCommand(cmd);
                handleDeviceInfo(payload);
                break;
            case TalonConst.CMD_GET_TREND_RECORD:
                completeCommand(cmd);
                handleTrendRecord(payload);
                break;
            case TalonConst.CMD_ACK:
                if (payload.length >= 1) {
                    handleAck(payload[0]);
                }
                break;
            case TalonConst.CMD_NACK:
                if (payload.length >= 2) {
                    handleNack(payload[0], payload[1]);
                }
                break;
            default:
                break;
        }
    }

    private void handleDeviceInfo(byte[] payload) {
        if (payload.length < 12) {
            Log.w(TAG, "Short device info: " + payload.length);
            return;
        }

        mSWVersion = (short) getU16(payload, 0);
        int mask = getU16(payload, 2);
        mOldestTrendId = getU16(payload, 4);
        mNewestTrendId = getU16(payload, 6);
        mSystemException = getS32(payload, 8);
        mIsSensorOnFinger = !excSensorOffPatient();
        mHasDeviceInfo = true;

        updateAvailableParameters(mask);

        for (SensorStatusListener listener : new ArrayList<SensorStatusListener>(mSensorStatusListeners)) {
            listener.onNewDataSet();
        }

        if (mTrendSessionSummaryListener != null) {
            mTrendSessionSummaryListener.onGetDeviceInfo(mOldestTrendId);
        }
    }

    private void handleParameters(byte[] payload) {
        if (payload.length < 6) {
            return;
        }

        int mask = getU16(payload, 0);
        int systemException = getS32(payload, 2);
        long ts = System.currentTimeMillis();

        SparseArray<Parameter> values = new SparseArray<Parameter>();
        int position = 6;
        for (int i = 0; i < MASK_BITS.length; i++) {
            if ((mask & MASK_BITS[i]) == 0) {
                continue;
            }
            if (position + PARAMETER_BLOCK_SIZE > payload.length) {
                Log.w(TAG, "Parameter frame shorter than its mask");
                return;
            }
            float value = getU16(payload, position) / MASK_SCALES[i];
            float confidence = payload[position + 2] & 0xFF;
            short exception = (short) getU16(payload, position + 3);
            values.put(MASK_PARAMS[i], new Parameter(value, confidence, exception));
            position += PARAMETER_BLOCK_SIZE;
        }

        mSystemException = systemException;
        mSpO2Exception = exceptionOf(values, ParameterConst.PARAM_SPO2);
        mPulseRateException = exceptionOf(values, ParameterConst.PARAM_PR);
        mPerfusionIndexException = exceptionOf(values, ParameterConst.PARAM_PI);
        mIsSensorOnFinger = !excSensorOffPatient();

        updateAvailableParameters(mask);

        Parameter spo2 = values.get(ParameterConst.PARAM_SPO2);
        if (mHeartBeatListener != null && spo2 != null && spo2.isValid()) {
            // HeartBeat picks its tone by this value as an index from 0 to 100.
            mHeartBeatListener.setSpO2Value(Math.max(0, Math.min(100, Math.round(spo2.value))));
        }

        for (int i = 0; i < values.size(); i++) {
            CopyOnWriteArraySet<NewValueListener> listeners = mParameterListeners.get(values.keyAt(i));
            if (listeners == null) {
                continue;
            }
            for (NewValueListener listener : new ArrayList<NewValueListener>(listeners)) {
                listener.newValue(ts, values.valueAt(i));
            }
        }

        ExceptionBuilder exceptionBuilder = buildException();
        for (SensorStatusListener listener : new ArrayList<SensorStatusListener>(mSensorStatusListeners)) {
            listener.onNewDataSet();
            listener.setData(exceptionBuilder);
        }

        if (mCurrentSessionListener != null) {
            if (isMonitoring()) {
                mCurrentSessionListener.newValues(ts, values);
            } else {
                mCurrentSessionListener.reset();
            }
        }
    }

    private void handleWaveforms(byte[] payload) {
        if (payload.length < 1 + WAVE_SAMPLE_SIZE || (payload.length - 1) % WAVE_SAMPLE_SIZE != 0) {
            return;
        }

        int seq = payload[0] & 0xFF;
        int count = (payload.length - 1) / WAVE_SAMPLE_SIZE;
        long interval = mConnection != null ? mConnection.getSamplingInterval() : DEFAULT_SAMPLING_INTERVAL;
        long now = System.currentTimeMillis();

        if (mLastWaveTs < 0) {
            mLastWaveTs = now - count * interval;
        } else {
            // Lost frames still move time forward by their samples.
            int missed = (seq - mLastWaveSeq - 1) & 0xFF;
            mLastWaveTs += missed * count * interval;
        }
        if (Math.abs(now - (mLastWaveTs + count * interval)) > WAVE_RESYNC_LIMIT) {
            mLastWaveTs = now - count * interval;
        }
        mLastWaveSeq = seq;

        for (int i = 0; i < count; i++) {
            int offset = 1 + i * WAVE_SAMPLE_SIZE;
            int pleth = getS16(payload, offset);
            int sigIq = payload[offset + 2] & 0x7F;
            mLastWaveTs += interval;

            if (mWaveListener != null) {
                mWaveListener.newValue(mLastWaveTs, pleth, sigIq / 128f);
            }
            if (sigIq > 0 && mHeartBeatListener != null) {
                mHeartBeatListener.beat();
            }
        }
    }

    private void handleTrendRecord(byte[] payload) {
        if (payload.length < 8) {
            endTrendFetch();
            return;
        }

        int id = getU16(payload, 0);
        int duration = getS32(payload, 2);
        int mask = getU16(payload, 6);

        // Keyed by parameter id, so the rows come out in ParameterConst order (PI before PVI).
        SparseArray<ParameterSummary> byParam = new SparseArray<ParameterSummary>();
        // Type 0 is the header row of the summary list.
        byParam.put(ParameterConst.PARAM_UNKNOWN, new ParameterSummary(ParameterConst.PARAM_UNKNOWN, "", "", "", ""));
        int position = 8;
        for (int i = 0; i < MASK_BITS.length; i++) {
            if ((mask & MASK_BITS[i]) == 0) {
                continue;
            }
            if (position + TREND_BLOCK_SIZE > payload.length) {
                Log.w(TAG, "Trend record shorter than its mask");
                break;
            }
            byParam.put(MASK_PARAMS[i], new ParameterSummary(MASK_PARAMS[i],
                    formatTrendValue(i, getU16(payload, position)),
                    formatTrendValue(i, getU16(payload, position + 2)),
                    formatTrendValue(i, getU16(payload, position + 4)),
                    formatTrendValue(i, getU16(payload, position + 6))));
            position += TREND_BLOCK_SIZE;
        }
        ArrayList<ParameterSummary> summaries = new ArrayList<ParameterSummary>();
        for (int i = 0; i < byParam.size(); i++) {
            summaries.add(byParam.valueAt(i));
        }

        if (mTrendSessionSummaryListener != null) {
            mTrendSessionSummaryListener.newTrendSessionSummary(id, duration, summaries);
        }

        continueTrendFetch(id);
    }

    private void handleAck(byte acked) {
        completeCommand(acked);

        if (acked == TalonConst.CMD_CLEAR_ALL_TREND) {
            endTrendFetch();
            if (mTrendSessionSummaryListener != null) {
                mTrendSessionSummaryListener.onClearAllTrend();
            }
        }
    }

    private void handleNack(byte nacked, byte error) {
        Log.w(TAG, "NACK for command " + nacked + ", error " + error);

        // The device saw our frame damaged: send the same frame again.
        if (error == TalonConst.ERROR_CRC && mPendingCommand != null && mPendingCommand[1] == nacked
                && mPendingAttempts < MAX_SEND_ATTEMPTS) {
            transmitPendingCommand();
            return;
        }

        int requestedId = -1;
        if (nacked == TalonConst.CMD_GET_TREND_RECORD && mPendingCommand != null && mPendingCommand[1] == nacked) {
            requestedId = getU16(mPendingCommand, HEADER_SIZE);
        }

        completeCommand(nacked);

        if (nacked == TalonConst.CMD_GET_TREND_RECORD) {
            if (error == TalonConst.ERROR_RECORD_CORRUPTED && requestedId > 0) {
                // Skip the damaged record and go on with the next one.
                continueTrendFetch(requestedId);
            } else {
                endTrendFetch();
            }
        }
    }

    // =========================================================
    // Trend records
    // =========================================================

    private void requestTrendRecord(int id) {
        enqueueCommand(TalonConst.CMD_GET_TREND_RECORD, new byte[]{(byte) id, (byte) (id >> 8)});
    }

    private void continueTrendFetch(int lastId) {
        if (!mIsFetchingTrend) {
            return;
        }
        // Nobody would store the next records, and the newest known one is done.
        if (mTrendSessionSummaryListener == null || (mHasDeviceInfo && lastId >= mNewestTrendId)
                || lastId >= 0xFFFF) {
            endTrendFetch();
            return;
        }
        requestTrendRecord(lastId + 1);
    }

    private void endTrendFetch() {
        mIsFetchingTrend = false;
    }

    private static String formatTrendValue(int maskIndex, int raw) {
        if (raw == INVALID_TREND_VALUE) {
            return "--";
        }
        float value = raw / MASK_SCALES[maskIndex];
        if (MASK_PARAMS[maskIndex] == ParameterConst.PARAM_PI) {
            // Same precision as the live PI view: 0.57, 3.1, 13.
            if (value < 1) {
                return String.format(Locale.getDefault(), "%.2f", value);
            } else if (value < 10) {
                return String.format(Locale.getDefault(), "%.1f", value);
            }
        }
        return String.format(Locale.getDefault(), "%d", Math.round(value));
    }

    // =========================================================
    // Command queue
    // =========================================================

    private void enqueueCommand(byte cmd, byte[] payload) {
        byte[] frame = buildFrame(cmd, payload);

        // The same request already waiting or in flight is answered once for both.
        if (mPendingCommand != null && Arrays.equals(mPendingCommand, frame)) {
            return;
        }
        for (byte[] queued : mCommandQueue) {
            if (Arrays.equals(queued, frame)) {
                return;
            }
        }
        if (mCommandQueue.size() >= MAX_QUEUED_COMMANDS) {
            Log.w(TAG, "Command queue full, dropping command " + cmd);
            return;
        }

        mCommandQueue.add(frame);
        sendNextCommand();
    }

    private void sendNextCommand() {
        if (!mIsReady || mConnection == null || mPendingCommand != null) {
            return;
        }

        mPendingCommand = mCommandQueue.poll();
        if (mPendingCommand == null) {
            return;
        }
        mPendingAttempts = 0;
        mWriteRetries = 0;
        transmitPendingCommand();
    }

    private void transmitPendingCommand() {
        mHandler.removeCallbacks(mReplyTimeoutRunnable);
        mHandler.removeCallbacks(mWriteRetryRunnable);

        if (mConnection == null || mPendingCommand == null) {
            return;
        }

        if (mConnection.write(mPendingCommand, mPendingCommand.length)) {
            mPendingAttempts++;
            mWriteRetries = 0;
            mHandler.postDelayed(mReplyTimeoutRunnable, REPLY_TIMEOUT);
        } else if (mWriteRetries < MAX_WRITE_RETRIES) {
            // Another GATT operation is still pending.
            mWriteRetries++;
            mHandler.postDelayed(mWriteRetryRunnable, WRITE_RETRY_DELAY);
        } else {
            Log.w(TAG, "Unable to write command " + mPendingCommand[1]);
            dropPendingCommand();
        }
    }

    private synchronized void onReplyTimeout() {
        if (mPendingCommand == null) {
            return;
        }
        if (mPendingAttempts < MAX_SEND_ATTEMPTS) {
            transmitPendingCommand();
        } else {
            Log.w(TAG, "No reply to command " + mPendingCommand[1]);
            dropPendingCommand();
        }
    }

    /**
     * The pending command got its answer: the next queued one may go.
     */
    private void completeCommand(byte cmd) {
        if (mPendingCommand != null && mPendingCommand[1] == cmd) {
            mHandler.removeCallbacks(mReplyTimeoutRunnable);
            mHandler.removeCallbacks(mWriteRetryRunnable);
            mPendingCommand = null;
            sendNextCommand();
        }
    }

    private void dropPendingCommand() {
        byte cmd = mPendingCommand[1];
        mHandler.removeCallbacks(mReplyTimeoutRunnable);
        mHandler.removeCallbacks(mWriteRetryRunnable);
        mPendingCommand = null;

        if (cmd == TalonConst.CMD_GET_TREND_RECORD) {
            endTrendFetch();
        }
        sendNextCommand();
    }

    private void resetLink() {
        mHandler.removeCallbacks(mReplyTimeoutRunnable);
        mHandler.removeCallbacks(mWriteRetryRunnable);
        mIsReady = false;
        mCommandQueue.clear();
        mPendingCommand = null;
        mPendingAttempts = 0;
        mWriteRetries = 0;
        mRxLength = 0;
        mIsFetchingTrend = false;
        mLastWaveTs = -1;
        mLastWaveSeq = -1;
    }

    private static byte[] buildFrame(byte cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + FRAME_OVERHEAD];
        frame[0] = TalonConst.SOM;
        frame[1] = cmd;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        int crc = crc16(frame, 1, payload.length + 2);
        frame[HEADER_SIZE + payload.length] = (byte) crc;
        frame[HEADER_SIZE + payload.length + 1] = (byte) (crc >> 8);
        return frame;
    }

    private static byte[] clockPayload() {
        long now = System.currentTimeMillis();
        long seconds = now / 1000;
        int offsetMinutes = TimeZone.getDefault().getOffset(now) / 60000;
        return new byte[]{
                (byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24),
                (byte) offsetMinutes, (byte) (offsetMinutes >> 8)};
    }

    /**
     * CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. "123456789" gives 0x29B1.
     */
    private static int crc16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static int getU16(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }

    private static int getS16(byte[] buffer, int offset) {
        return (short) getU16(buffer, offset);
    }

    private static int getS32(byte[] buffer, int offset) {
        return getU16(buffer, offset) | (getU16(buffer, offset + 2) << 16);
    }

    // =========================================================
    // Parameters and exceptions
    // =========================================================

    /**
     * Registers the parameters of mask that are not known yet, then broadcasts
     * action_available_parameters so DalvonoService wires this protocol to the app.
     */
    private void updateAvailableParameters(int mask) {
        boolean added = false;
        for (int i = 0; i < MASK_BITS.length; i++) {
            if ((mask & MASK_BITS[i]) != 0 && !mParameterListeners.containsKey(MASK_PARAMS[i])) {
                mParameterListeners.put(MASK_PARAMS[i], listenersFor(MASK_PARAMS[i]));
                added = true;
            }
        }

        if (added) {
            Intent intent = new Intent(mContext.getResources().getString(R.string.action_available_parameters));
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    private CopyOnWriteArraySet<NewValueListener> listenersFor(int param) {
        switch (param) {
            case ParameterConst.PARAM_SPO2:
                return mSpO2Listeners;
            case ParameterConst.PARAM_PR:
                return mPulseRateListeners;
            case ParameterConst.PARAM_PI:
                return mPerfusionIndexListeners;
            case ParameterConst.PARAM_PVI:
                return mPlethVariabilityIndexListeners;
            default:
                return mRespirationRateListeners;
        }
    }

    private static short exceptionOf(SparseArray<Parameter> values, int param) {
        Parameter parameter = values.get(param);
        return parameter != null ? parameter.exception : 0;
    }

    /**
     * Off patient and pulse search stop monitoring; interference and low perfusion do not.
     */
    private boolean isMonitoring() {
        return !excSensorOffPatient() && !excPulseSearch();
    }

    private boolean excSensorOffPatient() {
        return (mSystemException & TalonConst.TalonSystemException.SENSOR_OFF_PATIENT) != 0;
    }

    private boolean excPulseSearch() {
        return (mSystemException & TalonConst.TalonSystemException.PULSE_SEARCH) != 0;
    }

    private boolean excInterferenceDetected() {
        return (mSystemException & TalonConst.TalonSystemException.INTERFERENCE_DETECTED) != 0;
    }

    private boolean excLowPerfusion() {
        return (mSystemException & TalonConst.TalonSystemException.LOW_PERFUSION_INDEX) != 0;
    }

    /**
     * One message in priority order, the same as MS and MX for these bits: off patient,
     * interference, pulse search, low perfusion; then, only without any of those, SpO2 low signal
     * IQ, PR low confidence and PI low confidence; otherwise an empty status.
     */
    private ExceptionBuilder buildException() {
        Resources res = mContext.getResources();
        ExceptionBuilder builder = new ExceptionBuilder();
        StringBuilder status = new StringBuilder();
        builder.setTitle(res.getString(R.string.popup_status_title));

        if (excSensorOffPatient()) {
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
        } else {
            builder.setTitle(res.getString(R.string.popup_waveform_title));
            builder.setDescription(res.getString(R.string.popup_waveform_desc));
        }

        if (status.length() > 0) {
            builder.setStatus(status.toString());
        } else if ((mSpO2Exception & TalonConst.ParameterExceptions.SpO2.LOW_SIG_IQ) != 0) {
            builder.setStatus(res.getString(R.string.param_exc_spo2_low_sig_iq));
            builder.setTitle(res.getString(R.string.popup_param_exc_spo2_low_sig_iq_title));
            builder.setDescription(res.getString(R.string.popup_param_exc_spo2_low_sig_iq));
        } else if ((mPulseRateException & TalonConst.ParameterExceptions.PulseRate.LOW_PR_CONFIDENCE) != 0) {
            builder.setStatus(res.getString(R.string.param_exc_pr_low_confience));
            builder.setTitle(res.getString(R.string.popup_param_exc_pr_low_confience_title));
            builder.setDescription(res.getString(R.string.popup_param_exc_pr_low_confience));
        } else if ((mPerfusionIndexException & TalonConst.ParameterExceptions.PerfusionIndex.LOW_PI_CONFIDENCE) != 0) {
            builder.setStatus(res.getString(R.string.param_exc_pi_low_confience));
            builder.setTitle(res.getString(R.string.popup_param_exc_pi_low_confience_title));
            builder.setDescription(res.getString(R.string.popup_param_exc_pi_low_confience));
        } else {
            builder.setStatus("");
        }

        return builder;
    }
}
