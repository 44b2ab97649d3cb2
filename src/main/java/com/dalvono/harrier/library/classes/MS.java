/*
 * Decodes a byte stream of fixed 14-byte frames from a sensor board into SpO2, pulse-rate,
 * perfusion-index, waveform and status updates for listeners. onNewData hands each chunk to
 * process, which appends it to a 10 KB buffer, scans for frames bounded by the current mode's
 * start and end bytes, and passes each frame to newPacket. newPacket stamps the frame with a time
 * built from its sequence byte (getTS). setData then stores one field per sequence number and
 * reports completion only after an unbroken run of sequences 0 to 62. Each completed run pushes
 * the stored values to parameter, status and session listeners, and after four runs the frames
 * also feed the waveform and heartbeat listeners. initialize sends the board mode and wave
 * configuration commands over the connection, and deinitialize resets the parser and timing state.
 */
package com.dalvono.harrier.library.classes;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;

import com.dalvono.merlin.library.R;
import com.dalvono.merlin.library.activities.MerlinActivity;
import com.dalvono.merlin.library.constant.ParameterConst;
import com.dalvono.merlin.library.opengl.Parameter;
import com.dalvono.merlin.library.protocol.BaseProtocol;
import com.dalvono.merlin.library.sensor.ProtocolConst.MessagesFromMSBoard;
import com.dalvono.merlin.library.sensor.ProtocolConst.MessagesFromMSBoard.Exceptions;
import com.dalvono.merlin.library.sensor.ProtocolConst.MessagesToMSBoard;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Iterator;
import java.util.Set;

public class MS extends BaseProtocol {
	private static final String TAG = "MS";
	/**
	 * Length of one frame including its start and end marker bytes; the scan in process checks
	 * byte i and byte i + 13.
	 */
	private static final int PACKET_SIZE_NORMAL_SPEED = 14;
	private static final long INTERVAL = 16; // 16ms = 62.5 Hz
	/**
	 * Compared with mPacketCount, which counts completed data sets rather than frames: the
	 * waveform and heartbeat start once four sets have completed, the session listener with the
	 * fifth.
	 */
	private static final long PACKET_DROP_AT_BEGINING = 3;
	/**
	 * Highest sequence number; a full data set is the 63 frames 0..62, which at INTERVAL spacing
	 * spans 63 * 16 = 1008 ms.
	 */
	private static final int MAX_SEQ = 62;
	/**
	 * Supplies both the mode byte sent by sendBoardMode and the frame markers chosen by som() and
	 * eom(), so the board and the parser use the same mode.
	 */
	private int mMode = 3;
	/**
	 * Index in mBufferArray of the first byte the frame scan has not consumed; bytes from here up
	 * to mBuffer's position wait for the next call.
	 */
	private int mOffset = 0;
	
	/**
	 * Registered in mParameterListeners by the constructor so newPacket can find them by parameter
	 * key; the copy-on-write sets let listeners be added or removed while newPacket iterates.
	 */
	private CopyOnWriteArraySet<IProtocol.NewValueListener> mSpO2Listeners = new CopyOnWriteArraySet<IProtocol.NewValueListener>();
	private CopyOnWriteArraySet<IProtocol.NewValueListener> mPulseRateListeners = new CopyOnWriteArraySet<IProtocol.NewValueListener>();
	private CopyOnWriteArraySet<IProtocol.NewValueListener> mPerfusionIndexListeners = new CopyOnWriteArraySet<IProtocol.NewValueListener>();
	
	/**
	 * Timestamp built for the latest frame; -1 means unset, and process seeds it with the wall
	 * clock before getTS advances it in sequence steps.
	 */
	private long mLastTS = -1;
	/**
	 * Last sequence number seen by getTS for any frame, used to count elapsed 16 ms steps.
	 */
	private int mLastSeq = -1;
	/**
	 * Last sequence accepted by setData; -1 makes the next expected sequence 0, so a broken run
	 * restarts only at the next frame with sequence 0.
	 */
	private int mLastSeqSetData = -1;
	/**
	 * Largest lead of the wall clock over the built timestamp seen so far, tracked only for debug
	 * logging.
	 */
	private long mLastMaxDelta = 0;
	private long mPacketCount = 0;
	/**
	 * Number of consecutive frames accepted in the current run; reaching 63 marks a complete data
	 * set.
	 */
	private int mSeqCount = 0;
	
	private byte[] mBufferArray;
	/**
	 * mBuffer wraps mBufferArray, so bytes put through the buffer are scanned directly in the
	 * array.
	 */
	private ByteBuffer mBuffer;
	private static final int MAX_BUFFER_SIZE = 10 * 1024; // 10 KB
	
	public MS(Context context) {
		super(context);
		mBufferArray = new byte[MAX_BUFFER_SIZE];
		mBuffer = ByteBuffer.wrap(mBufferArray);
		
		mParameterListeners.put(ParameterConst.PARAM_SPO2, mSpO2Listeners);
		mParameterListeners.put(ParameterConst.PARAM_PR, mPulseRateListeners);
		mParameterListeners.put(ParameterConst.PARAM_PI, mPerfusionIndexListeners);
	}
	
	/**
	 * Clears framing and timing state so the next stream starts fresh: the scan restarts at index
	 * 0 and the next process call reseeds the timestamp. mSeqCount and the decoded values are left
	 * as they are, but with mLastSeqSetData at -1 the next run must begin at sequence 0, which
	 * resets the count.
	 */
	@Override
	public synchronized void deinitialize() {
		super.deinitialize();
		
		mPacketCount = 0;
		mLastTS = -1;
		mLastSeq = -1;
		mLastMaxDelta = 0;
		
		// Rewinding without clearing leaves old bytes in the array, but new data overwrites them
		// before the scan reads that far.
		mOffset = 0;
		((Buffer) mBuffer).rewind();
		
		mLastSeqSetData = -1;
	}

	/**
	 * Mode 3 (the default) uses the EN marker, 1 uses T, 4 uses ET, and any other mode falls back
	 * to N.
	 */
	private byte som() {
		switch (mMode) {
		case 3:
			return MessagesFromMSBoard.SOM_EN;
		case 1:
			return MessagesFromMSBoard.SOM_T;
		case 4:
			return MessagesFromMSBoard.SOM_ET;
		}
		return MessagesFromMSBoard.SOM_N;
	}
	
	/**
	 * Mirrors som() so the end marker always belongs to the same mode as the start marker.
	 */
	private byte eom() {
		switch (mMode) {
		case 3:
			return MessagesFromMSBoard.EOM_EN;
		case 1:
			return MessagesFromMSBoard.EOM_T;
		case 4:
			return MessagesFromMSBoard.EOM_ET;
		}
		return MessagesFromMSBoard.EOM_N;
	}

	/**
	 * Sends the wave config only if the board mode was written, through the short-circuit &&;
	 * false means at least one command was not written.
	 */
	@Override
	public boolean initialize() {
		boolean result = sendBoardMode();
		return result && sendWaveConfig();
	}
	
	/**
	 * Builds a 10-byte command framed by SOM and EOM, with the mode at index 2 and again at index
	 * 8. Returns false without writing when there is no connection, and logs when the write fails.
	 */
	public boolean sendBoardMode() {
		byte[] command;
		if (mConnection != null) {
			command = new byte[10];
			command[0] = MessagesToMSBoard.SOM;
			command[1] = MessagesToMSBoard.CMD_BM;
			command[2] = (byte) mMode;
			command[3] = 0x00;
			command[4] = 0x00;
			command[5] = 0x00;
			command[6] = 0x00;
			command[7] = 0x00;
			command[8] = (byte) mMode;
			command[9] = MessagesToMSBoard.EOM;
			
			if (mConnection.write(command, command.length))
				return true;
			else
				Log.d(TAG, "Unable to send board mode command.");
		}

		return false;
	}
	
	/**
	 * Uses the same 10-byte framing as sendBoardMode with a fixed payload, and fails in the same
	 * two ways.
	 */
	public boolean sendWaveConfig() {
		byte[] command;
		if (mConnection != null) {
			command = new byte[10];
			command[0] = MessagesToMSBoard.SOM;
			command[1] = MessagesToMSBoard.CMD_DWC;
			command[2] = 0x1D;
			command[3] = 0x4C;
			command[4] = 0x00;
			command[5] = 0x00;
			command[6] = 0x00;
			command[7] = 0x00;
			command[8] = 0x6A;
			command[9] = MessagesToMSBoard.EOM;
			
			if (mConnection.write(command, command.length))
				return true;
			else
				Log.d(TAG, "Unable to send wave config command.");
			
		}
		
		return false;
	}

	/**
	 * A frame counts only when the start marker is at i and the end marker exactly 13 bytes later.
	 * Bytes that do not yet form a whole frame stay between mOffset and the buffer position for
	 * the next call.
	 */
	public synchronized void process(byte[] buffer, int readBytes) {
		if (buffer == null) {
			Log.w(TAG, "empty buffer!");
			return;
		}
		
		// delta is the wall clock minus the timestamp built from sequence steps; when it grows,
		// that timestamp is falling behind arrival time.
		long processTS = System.currentTimeMillis();
		if (mLastTS < 0) {
			mLastTS = processTS;
		}
		long delta = processTS - mLastTS;
		if (delta > mLastMaxDelta && MerlinActivity.DEBUG) {
			mLastMaxDelta = delta;
			Log.w(TAG, "processTS: " + processTS + ", mLastTS: " + mLastTS + ", diff: " + delta);
		}
		
		boolean process = false;
		// Compacts only when the new chunk will not fit. E.g. position 10230, mOffset 10225,
		// readBytes 20: remaining is 10, so the 5 pending bytes move to index 0 and 10235 bytes
		// become free.
		int remainingBuffer = mBuffer.remaining();
		if (remainingBuffer < readBytes) {
			// move the unprocessed bytes to the start of the buffer
			int leftOver = mBuffer.position() - mOffset;
			((Buffer) mBuffer).rewind();
			mBuffer.put(mBufferArray, mOffset, leftOver);
			mOffset = 0;
			remainingBuffer = mBuffer.remaining();
			// If the chunk still does not fit it is dropped whole, and the pending bytes are kept.
			if (readBytes > remainingBuffer) {
				Log.e(TAG, "Internal buffer is full: left over: " + leftOver + ", remaining: " + remainingBuffer + ", input size: " + readBytes);
				return;
			}
		}
		mBuffer.put(buffer, 0, readBytes);
		// end is one past the last valid byte.
		int end = mBuffer.position();
		
		byte som = som();
		byte eom = eom();
		int i = mOffset;
		// The loop stops at the last index where a whole frame still fits. E.g. mOffset 0 and 30
		// bytes: the frames at 0 and 14 are decoded, mOffset becomes 28, and bytes 28-29 wait.
		for (; i <= end - PACKET_SIZE_NORMAL_SPEED; i++) {
			if (som == mBufferArray[i]) {
				if (eom == mBufferArray[i + PACKET_SIZE_NORMAL_SPEED - 1]) {
					newPacket(mBufferArray, i);
					mOffset = i + PACKET_SIZE_NORMAL_SPEED;
					// Jumps past the frame (the loop adds the final 1) so a marker byte inside its
					// payload is not taken for a new frame.
					i += PACKET_SIZE_NORMAL_SPEED - 1;
					process = true;
				}
			}
		}
		
		// With no frame found, the next scan resumes where this one stopped, so at most 13
		// trailing bytes are checked again. After a frame, mOffset stays just past the last one
		// and any bytes after it are scanned again.
		if (!process) {
			mOffset = i;
		}
	}
	
	/**
	 * Handles one frame whose start marker is at offset. Byte 1 is the sequence, bytes 2-5 carry
	 * that sequence's field, bytes 6-7 hold a waveform sample and byte 8 a pulse value. The
	 * timestamp is taken before setData, so every frame advances the clock, even one that breaks
	 * the run.
	 */
	public void newPacket(byte[] buffer, int offset) {
		long processTS = getTS(buffer[offset + 1]);
		
		// The listener calls below run only when this frame completes a full 0..62 run; otherwise
		// only the waveform and heartbeat steps at the end apply.
		if (setData(buffer, offset)) {
			Parameter spo2 = new Parameter(getSpO2(), getSpO2Confidence(), getSpO2Exception());
			Parameter pulseRate = new Parameter(getPulseRate(), getPulseRateConfidence(), getPulseRateException());
			Parameter perfusionIndex = new Parameter(getPerfusionIndex(), getPerfusionIndexConfidence(), getPerfusionIndexException());
			HashMap<Integer, Parameter> parameters = new HashMap<Integer, Parameter>();
			parameters.put(ParameterConst.PARAM_SPO2, spo2);
			parameters.put(ParameterConst.PARAM_PR, pulseRate);
			parameters.put(ParameterConst.PARAM_PI, perfusionIndex);
			
			if (mHeartBeatListener != null) {
				mHeartBeatListener.setSpO2Value(getSpO2());
			}
			
			// The constructor registered all three keys, so the lookup finds a listener set for
			// each parameter.
			Iterator<Integer> iterator = parameters.keySet().iterator();
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				Set<IProtocol.NewValueListener> listeners = mParameterListeners.get(key);
				Iterator<IProtocol.NewValueListener> listenerIterator = listeners.iterator();
				while (listenerIterator.hasNext()) {
					IProtocol.NewValueListener listener = listenerIterator.next();
					listener.newValue(processTS, parameters.get(key));
				}
			}

			// buildException is called once per status listener, so each listener gets its own
			// ExceptionBuilder.
			Iterator<IProtocol.SensorStatusListener> statusIterator = mSensorStatusListeners
					.iterator();
			while (statusIterator.hasNext()) {
				IProtocol.SensorStatusListener listener = statusIterator.next();
				listener.onNewDataSet();
				listener.setData(buildException());
			}

			// mPacketCount is tested before its increment below, so the session listener first
			// hears from the fifth complete set.
			if (mCurrentSessionListener != null
					&& mPacketCount > PACKET_DROP_AT_BEGINING) {
				
				if (!this.excSensorOffPatient()) {
					mIsSensorOnFinger = true;
				} else {
					mIsSensorOnFinger = false;
				}
				
				// When any blocking exception is set, the session is told to reset instead of
				// receiving values.
				if (isMonitoring()) {
					SparseArray<Parameter> parametersSparse = new SparseArray<Parameter>();
					parametersSparse.put(ParameterConst.PARAM_SPO2, spo2);
					parametersSparse.put(ParameterConst.PARAM_PR, pulseRate);
					parametersSparse.put(ParameterConst.PARAM_PI, perfusionIndex);
					mCurrentSessionListener.newValues(processTS, parametersSparse);
				} else {
					mCurrentSessionListener.reset();
				}
			}
			
			// Expect sequence 0 next, starting a new run after a complete one.
			mLastSeqSetData = -1;
			mPacketCount++;
		}
		
		// Byte 8 is read as a signed byte, so pulseValue ranges from -1.0 (0x80) to 127/128
		// (0x7F).
		float pulseValue = (float)(buffer[offset + 8]) / 128;
		// Runs for every frame, whether or not it completes a set; because of the increment above,
		// the frame that completes the fourth set already reaches the waveform.
		if (mPacketCount > PACKET_DROP_AT_BEGINING && mWaveListener != null) {
			// Bytes 6-7 form a big-endian 16-bit sample. When bit 15 is set the upper half is
			// filled with ones to sign-extend it, e.g. 0xFF 0xFE gives 0xFFFFFFFE = -2.
			int right16bits = (((buffer[offset + 6] & 0xff) << 8) | (buffer[offset + 7] & 0xff));
			int val = ((buffer[offset + 6] & 0x80) == 0x80) ? (0xffff << 16) | right16bits : right16bits;
			mWaveListener.newValue(processTS, val, pulseValue);
		}
		
		// Each frame with a positive pulse value signals a beat, so consecutive positive frames
		// each call beat().
		if( mPacketCount > PACKET_DROP_AT_BEGINING && pulseValue > 0 && mHeartBeatListener != null )
        {   
            mHeartBeatListener.beat();
        }
	}
	
	private long getTS(byte seq) {
		// calculate TS based on seq no., assuming a sampling interval of 16ms:
		// TS = TS(previous seq) + 16.
		int curSeq = (seq & 0xff);
		// On the first call the previous sequence is taken as one less, so the first frame lands
		// 16 ms after the wall-clock seed; e.g. seq 0 sets mLastSeq to -1 and gives a step of +16.
		if (mLastSeq == -1) {
			mLastSeq = curSeq - 1;
		}
		// seq runs from 0 to 62 and then wraps around
		
		if (mLastSeq == MAX_SEQ || curSeq < mLastSeq) {
			// Sequence wraps from 62 to 0, so the step is counted across the wrap. After 62, seq 0
			// gives +16 ms, and seq 2 gives +48 ms when two packets were lost; after 61, seq 0
			// gives +32 ms.
			mLastTS += (curSeq + MAX_SEQ + 1 - mLastSeq) * INTERVAL;
		} else {
			// A repeated sequence adds 0, and a forward jump of n adds n * 16 ms, e.g. seq 5 after
			// seq 3 gives +32.
			mLastTS += (curSeq - mLastSeq) * INTERVAL;
		}
		mLastSeq = curSeq;
		return mLastTS;
	}

	/**
	 * Reads two bytes as a big-endian signed value, e.g. 0xFF 0x9C gives -100.
	 */
	public static short getD(byte[] buffer, int offset) {
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put(buffer, offset, 2);
		return buf.getShort(0);
	}

	/**
	 * Puts two zero bytes before the pair so the big-endian int is unsigned, e.g. 0xFF 0x9C gives
	 * 65436 rather than -100.
	 */
	public static int getU(byte[] buffer, int offset) {
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put((byte) 0x00);
		buf.put((byte) 0x00);
		buf.put(buffer, offset, 2);
		return buf.getInt(0);
	}
	
	@Override
	public void setTrendSessionSummaryListener(
			IProtocol.TrendSessionSummaryListener trendSessionSummaryListener) {
	}

	@Override
	public void getDeviceInfo() {
	}

	@Override
	public void getSessionSummaryRecord(int sessionId) {
	}
	
	/**
	 * Treats the whole array as new data.
	 */
	@Override
	public void onNewData(byte[] buffer) {
		process(buffer, buffer.length);
	}

	@Override
	public void onDescriptorWrite() {
		
	}

	@Override
	public String sensorName() {
		return mContext.getResources().getString(R.string.merlin_sensor_name);
	}
	
	@Override
	public String moduleInfoName() {
		return mContext.getResources().getString(R.string.merlin_module_info_name);
	}

	/**
	 * Ignores the exception and broadcasts ACTION_RESTART_USB to whatever receiver handles that
	 * action.
	 */
	@Override
	public void onTimeOut(Exception e) {
		Intent broadcastIntent = new Intent(USBConnection.ACTION_RESTART_USB);
		mContext.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void clearDeviceHistory() { }

	public int getSpO2() {
		return mSpO2;
	}

	public short getPulseRate() {
		return mPulseRate;
	}

	public float getPerfusionIndex() {
		return mPerfusionIndex;
	}
	
	public int getException2() {
		return mException2;
	}
	
	/**
	 * True if any bit of the word from sequence 7 is set.
	 */
	public boolean hasException() {
		return mException2 != 0;
	}
	
	/**
	 * Only seven exception bits block monitoring; the low-perfusion, interference, ambient-light,
	 * low-signal-IQ, processing-active and demo bits leave it true.
	 */
	public boolean isMonitoring() {
		if (!excNoSensorConnected() && !excDefectiveSensor() && !excPulseSearch() && !excSensorOffPatient() && 
				!excUnrecognizedSensor() && !excNoCableConnected() && !excNoTapeConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each exc method is true only when every bit of its mask is set in mException2.
	 */
	public boolean excNoSensorConnected() {
		return (mException2 & Exceptions.Exceptions2.NO_SENSOR_CONNECTED) == Exceptions.Exceptions2.NO_SENSOR_CONNECTED;
	}
	
	public boolean excDefectiveSensor() {
		return (mException2 & Exceptions.Exceptions2.DEFECTIVE_SENSOR) == Exceptions.Exceptions2.DEFECTIVE_SENSOR;
	}
	
	public boolean excLowPerfusion() {
		return (mException2 & Exceptions.Exceptions2.LOW_PERFUSION) == Exceptions.Exceptions2.LOW_PERFUSION;
	}
	
	public boolean excPulseSearch() {
		return (mException2 & Exceptions.Exceptions2.PULSE_SEARCH) == Exceptions.Exceptions2.PULSE_SEARCH;
	}
	
	public boolean excInterferenceDetected() {
		return (mException2 & Exceptions.Exceptions2.INTERFERENCE_DETECTED) == Exceptions.Exceptions2.INTERFERENCE_DETECTED;
	}
	
	public boolean excSensorOffPatient() {
		return (mException2 & Exceptions.Exceptions2.SENSOR_OFF_PATIENT) == Exceptions.Exceptions2.SENSOR_OFF_PATIENT;
	}
	
	public boolean excTooMuchAmbientLight() {
		return (mException2 & Exceptions.Exceptions2.TOO_MUCH_AMBIENT_LIGHT) == Exceptions.Exceptions2.TOO_MUCH_AMBIENT_LIGHT;
	}
	
	public boolean excUnrecognizedSensor() {
		return (mException2 & Exceptions.Exceptions2.UNRECOGNIZED_SENSOR) == Exceptions.Exceptions2.UNRECOGNIZED_SENSOR;
	}
	
	public boolean excLowSigIq() {
		return (mException2 & Exceptions.Exceptions2.LOW_SIGNAL_IQ) == Exceptions.Exceptions2.LOW_SIGNAL_IQ;
	}
	
	public boolean excDalvonoSetProcessingActive() {
		return (mException2 & Exceptions.Exceptions2.DALVONO_SET_ACTIVE) == Exceptions.Exceptions2.DALVONO_SET_ACTIVE;
	}
	
	public boolean excNoCableConnected() {
		return (mException2 & Exceptions.Exceptions2.NO_CABLE_CONNECTED) == Exceptions.Exceptions2.NO_CABLE_CONNECTED;
	}
	
	public boolean excNoTapeConnected() {
		return (mException2 & Exceptions.Exceptions2.NO_TAPE_CONNECTED) == Exceptions.Exceptions2.NO_TAPE_CONNECTED;
	}
	
	public boolean excDemoMode() {
		return (mException2 & Exceptions.Exceptions2.DEMO_MODE) == Exceptions.Exceptions2.DEMO_MODE;
	}
	
	public int productId() {
		return mProductId;
	}
	
	/**
	 * Returns null while the value is still 0. Each nibble prints in decimal, so 0x1A00 would give
	 * 1.10.0.0.
	 */
	public String mcuVersion() {
		// 0x1615 -> 1.6.1.5
		if (mMCUVersion == 0) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append((mMCUVersion >> 12) & 0x000f).append(".")
				.append((mMCUVersion >> 8) & 0x000f).append(".")
				.append((mMCUVersion >> 4) & 0x000f).append(".")
				.append((mMCUVersion >> 0) & 0x000f);
		
		return builder.toString();
	}
	
	public float getSpO2Confidence() {
		return mSpO2Confidence;
	}
	
	public float getPulseRateConfidence() {
		return mPulseRateConfidence;
	}
	
	public float getPerfusionIndexConfidence() {
		return mPerfusionIndexConfidence;
	}
	
	public short getSpO2Exception() {
		return mSpO2Exception;
	}
	
	public short getPulseRateException() {
		return mPulseRateException;
	}
	
	public short getPerfusionIndexException() {
		return mPerfusionIndexException;
	}
	
	public boolean hasSpO2Exception() {
		return mSpO2Exception != 0;
	}
	
	/**
	 * The per-parameter exception words come from sequences 0x13-0x15 and are tested bit by bit in
	 * the same way as mException2.
	 */
	public boolean excSpO2LowSigIq() {
		return (mSpO2Exception & Exceptions.SpO2.LOW_SIG_IQ) == Exceptions.SpO2.LOW_SIG_IQ;
	}
	
	public boolean excSpO2Invalid() {
		return (mSpO2Exception & Exceptions.SpO2.INVALID) == Exceptions.SpO2.INVALID;
	}
	
	public boolean excSpO2Startup() {
		return (mSpO2Exception & Exceptions.SpO2.STARTUP) == Exceptions.SpO2.STARTUP;
	}
	
	public boolean excSpO2InVivoAdj() {
		return (mSpO2Exception & Exceptions.SpO2.IN_VIVO_ADJ) == Exceptions.SpO2.IN_VIVO_ADJ;
	}
	
	public boolean hasPulseRateException() {
		return mPulseRateException != 0;
	}
	
	public boolean excPulseRateLowConfidence() {
		return (mPulseRateException & Exceptions.PulseRate.LOW_PR_CONFIDENCE) == Exceptions.PulseRate.LOW_PR_CONFIDENCE;
	}
	
	public boolean excPulseRateInvalid() {
		return (mPulseRateException & Exceptions.PulseRate.INVALID) == Exceptions.PulseRate.INVALID;
	}
	
	public boolean excPulseRateStartup() {
		return (mPulseRateException & Exceptions.PulseRate.STARTUP) == Exceptions.PulseRate.STARTUP;
	}
	
	public boolean hasPerfusionIndexException() {
		return mPerfusionIndexException != 0;
	}
	
	public boolean excPerfusionIndexLowConfidence() {
		return (mPerfusionIndexException & Exceptions.PerfusionIndex.LOW_PI_CONFIDENCE) == Exceptions.PerfusionIndex.LOW_PI_CONFIDENCE;
	}
	
	public boolean excPerfusionIndexInvalid() {
		return (mPerfusionIndexException & Exceptions.PerfusionIndex.INVALID) == Exceptions.PerfusionIndex.INVALID;
	}
	
	public boolean excPerfusionIndexInvalidSmooth() {
		return (mPerfusionIndexException & Exceptions.PerfusionIndex.INVALID_SMOOTH) == Exceptions.PerfusionIndex.INVALID_SMOOTH;
	}
	
	public boolean excPerfusionIndexStartup() {
		return (mPerfusionIndexException & Exceptions.PerfusionIndex.STARTUP) == Exceptions.PerfusionIndex.STARTUP;
	}
	
	public boolean excPerfusionIndexStartupSmooth() {
		return (mPerfusionIndexException & Exceptions.PerfusionIndex.STARTUP_SMOOTH) == Exceptions.PerfusionIndex.STARTUP_SMOOTH;
	}
	
	public short getDiagnosticFailureCode() {
		return mDiagnosticFailureCode;
	}
	
	public short getBoardFailureCode() {
		return mBoardFailureCode;
	}
	
	/**
	 * Per-parameter exception words, each read from bytes 4-5 of its frame.
	 */
	private short mSpO2Exception;
	private short mPulseRateException;
	private short mPerfusionIndexException;

	/**
	 * Decoded values; each is updated only by the frame with its own sequence number and kept
	 * until overwritten.
	 */
	private int mSpO2;
	private short mPulseRate;
	private float mPerfusionIndex;
	private int mException2; // exceptions at idx 7
	private int mProductId;
	private short mMCUVersion;
	private float mSpO2Confidence, mPulseRateConfidence,
			mPerfusionIndexConfidence;
	private short mDiagnosticFailureCode, mBoardFailureCode;
	/**
	 * Accepts a frame only if its sequence is exactly one past the last accepted one. Any gap
	 * resets the run and discards that frame, so values are stored again only from sequence 0
	 * onward. Returns true only on the frame that makes 63 in a row, i.e. sequence 62 after 0..61.
	 */
	public boolean setData(byte[] buffer, int offset) {

		// For sequences 0..62, comparing the signed byte without masking gives the same value that
		// getTS reads unsigned.
		if ((mLastSeqSetData + 1) != buffer[offset + 1]) {
			mLastSeqSetData = -1;
			mSeqCount = 0;
			return false;

		} else {
			if (buffer[offset + 1] == 0) {
				mSeqCount = 1;
			} else {
				mSeqCount++;
			}

			// Each sequence carries one field; sequences not listed only advance the run count.
			switch (buffer[offset + 1]) {
			case 0x00:
				// SpO2 arrives in tenths and is rounded, e.g. 975 -> 97.5 -> 98.
				mSpO2 = Math.round(getD(buffer, offset + 2) / 10f);
				break;
			case 0x01:
				mPulseRate = getD(buffer, offset + 2);
				break;
			case 0x02:
				// Unsigned thousandths, e.g. 1234 -> 1.234.
				mPerfusionIndex = getU(buffer, offset + 2) / 1000f;
				break;
			case 0x07:
				mException2 = getD(buffer,offset + 2);
				break;
			case 0x09:
				mProductId = getU(buffer,offset + 2);
				break;
			case 0x0A:
				mSWVersion = getD(buffer, offset + 2);
				break;
			case 0x0B:
				mMCUVersion = getD(buffer, offset + 2);
				break;
			case 0x0D:
				// Confidences are read from bytes 4-5, not 2-3, as unsigned tenths, e.g. 955 ->
				// 95.5.
				mSpO2Confidence = getU(buffer, offset + 4) / 10f;
				break;
			case 0x0E:
				mPulseRateConfidence = getU(buffer, offset + 4) / 10f;
				break;
			case 0x0F:
				mPerfusionIndexConfidence = getU(buffer, offset + 4) / 10f;
				break;
			case 0x13:
				// Also read from bytes 4-5.
				mSpO2Exception = getD(buffer, offset + 4);
				break;
			case 0x14:
				mPulseRateException = getD(buffer, offset + 4);
				break;
			case 0x15:
				mPerfusionIndexException = getD(buffer, offset + 4);
				break;
			case 0x3D:
				mDiagnosticFailureCode = getD(buffer, offset + 2);
				break;
			case 0x3E:
				mBoardFailureCode = getD(buffer, offset + 2);
				break;
			}
			
			// Stored even on the completing frame; newPacket then resets it to -1.
			mLastSeqSetData = buffer[offset + 1];
			// check if all needed values are set/received
			if (mSeqCount == MAX_SEQ + 1) { // 0...62
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Picks one status by priority: board failure, then diagnostic failure, then the first system
	 * exception in the order below, then the first per-parameter exception; with none set, the
	 * status is empty. Failure codes are passed as format arguments to their strings.
	 */
	public ExceptionBuilder buildException() {
		Resources resources = mContext.getResources();
		ExceptionBuilder exceptionBuilder = new ExceptionBuilder();
		
		if (mBoardFailureCode != 0) {
			exceptionBuilder.setStatus(resources.getString(R.string.exc_board_failure, mBoardFailureCode));
			exceptionBuilder.setTitle(resources.getString(R.string.popup_status_title));
			exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_board_failure, mBoardFailureCode));
		} else if (mDiagnosticFailureCode != 0){
			exceptionBuilder.setStatus(resources.getString(R.string.exc_diagnostic_failure, mDiagnosticFailureCode));
			exceptionBuilder.setTitle(resources.getString(R.string.popup_status_title));
			exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_diagnostic_failure, mDiagnosticFailureCode));
		} else {
			StringBuilder statusBuilder = new StringBuilder();
			exceptionBuilder.setTitle(resources.getString(R.string.popup_status_title));
			if (excNoTapeConnected()) {
				statusBuilder.append(resources.getString(R.string.exc_no_tape_connected));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_no_tape_connected));
			} else if (excNoCableConnected()) {
				statusBuilder.append(resources.getString(R.string.exc_no_cable_connected));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_no_cable_connected, sensorName()));
			} else if (excLowSigIq()) {
				statusBuilder.append(resources.getString(R.string.exc_low_signal_iq));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_low_signal_iq));
			} else if (excUnrecognizedSensor()) {
				statusBuilder.append(resources.getString(R.string.exc_unrecognized_sensor));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_unrecognized_sensor));
			} else if (excTooMuchAmbientLight()) {
				statusBuilder.append(resources.getString(R.string.exc_too_much_ambient_light));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_too_much_ambient_light));
			} else if (excSensorOffPatient()) {
				statusBuilder.append(resources.getString(R.string.exc_sensor_off_patient));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_sensor_off_patient));
			} else if (excInterferenceDetected()) {
				statusBuilder.append(resources.getString(R.string.exc_interference_detected));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_interference_detected));
			} else if (excPulseSearch()) {
				statusBuilder.append(resources.getString(R.string.exc_pulse_search));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_pulse_search));
			} else if (excLowPerfusion()) {
				statusBuilder.append(resources.getString(R.string.exc_low_perfusion));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_low_perfusion));
			} else if (excDefectiveSensor()) {
				statusBuilder.append(resources.getString(R.string.exc_defective_sensor));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_defective_sensor));
			} else if (excNoSensorConnected()) {
				statusBuilder.append(resources.getString(R.string.exc_no_sensor_connected));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_exc_no_sensor_connected));
			} else {
				// With no system exception the popup shows waveform help, which a per-parameter
				// exception below replaces with its own title and text.
				exceptionBuilder.setTitle(resources.getString(R.string.popup_waveform_title));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_waveform_desc));
			}
			
			// Per-parameter exceptions are reported only when no system exception was found.
			if (statusBuilder.length() > 0) {
				exceptionBuilder.setStatus(statusBuilder.toString());
			} else if (excSpO2LowSigIq()) {
				exceptionBuilder.setStatus(resources.getString(R.string.param_exc_spo2_low_sig_iq));
				exceptionBuilder.setTitle(resources.getString(R.string.popup_param_exc_spo2_low_sig_iq_title));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_param_exc_spo2_low_sig_iq));
			} else if (excPulseRateLowConfidence()) {
				exceptionBuilder.setStatus(resources.getString(R.string.param_exc_pr_low_confience));
				exceptionBuilder.setTitle(resources.getString(R.string.popup_param_exc_pr_low_confience_title));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_param_exc_pr_low_confience));
			} else if (excPerfusionIndexLowConfidence()) {
				exceptionBuilder.setStatus(resources.getString(R.string.param_exc_pi_low_confience));
				exceptionBuilder.setTitle(resources.getString(R.string.popup_param_exc_pi_low_confience_title));
				exceptionBuilder.setDescription(resources.getString(R.string.popup_param_exc_pi_low_confience));
			} else {
				exceptionBuilder.setStatus("");
			}
		}
		
		return exceptionBuilder;
	}
}
