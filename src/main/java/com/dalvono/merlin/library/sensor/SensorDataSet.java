/*
 * Collects the readings of one sensor data set from a run of numbered packets and exposes them
 * decoded. setData must be called once per packet, in order. It checks that each sequence number
 * follows the last one and stores the payload field tied to that number. It returns true once 63
 * packets in a row, sequences 0 through 62, have been accepted. The getters and exc/has methods
 * read the stored fields at any time, so values from an earlier set remain until overwritten, and
 * reset makes sequence 0 the only packet setData will accept next.
 */
package com.dalvono.merlin.library.sensor;

public class SensorDataSet {

    private final static String TAG = "SensorDataSet";

    private int mSpO2;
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
	 * True if any flag is set, including DEMO_MODE and DALVONO_SET_ACTIVE, which hasPatient
	 * ignores.
	 */
	public boolean hasException() {
		
		return (mException2 != 0);
	}
	
	/**
	 * False if any sensor, cable or tape flag is set. LOW_PERFUSION, INTERFERENCE_DETECTED,
	 * TOO_MUCH_AMBIENT_LIGHT, LOW_SIGNAL_IQ, DALVONO_SET_ACTIVE and DEMO_MODE do not affect the
	 * result.
	 */
	public boolean hasPatient() {
		
		return (!excNoSensorConnected() && !excDefectiveSensor() && !excPulseSearch() &&
				!excSensorOffPatient() && !excUnrecognizedSensor() && !excNoCableConnected() &&
				!excNoTapeConnected());
	}
	
	public boolean excNoSensorConnected() {
		
		// Each exc method masks one bit and compares the result with that bit. Every flag is a
		// single bit, so the method is true whenever that bit is set, e.g. mException2 = 0x0021
		// makes excNoSensorConnected and excSensorOffPatient true and the others false.
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_SENSOR_CONNECTED) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_SENSOR_CONNECTED);
	}
	  
	public boolean excDefectiveSensor() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DEFECTIVE_SENSOR) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DEFECTIVE_SENSOR);
	}
	 
	public boolean excLowPerfusion() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.LOW_PERFUSION) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.LOW_PERFUSION);
	}
	 
	public boolean excPulseSearch() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.PULSE_SEARCH) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.PULSE_SEARCH);
	}
	 
	public boolean excInterferenceDetected() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.INTERFERENCE_DETECTED) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.INTERFERENCE_DETECTED);
	}	  
		
	public boolean excSensorOffPatient() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.SENSOR_OFF_PATIENT) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.SENSOR_OFF_PATIENT);
	}
	 
	public boolean excTooMuchAmbientLight() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.TOO_MUCH_AMBIENT_LIGHT) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.TOO_MUCH_AMBIENT_LIGHT);
	}	 
	 	 
	public boolean excUnrecognizedSensor() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.UNRECOGNIZED_SENSOR) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.UNRECOGNIZED_SENSOR);
	}	 
		
	public boolean excLowSigIq() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.LOW_SIGNAL_IQ) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.LOW_SIGNAL_IQ);
	}	 
	 
	public boolean excDalvonoSetProcessingActive() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DALVONO_SET_ACTIVE) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DALVONO_SET_ACTIVE);
	}	 
	  
	public boolean excNoCableConnected() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_CABLE_CONNECTED) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_CABLE_CONNECTED);
	}  
	
	public boolean excNoTapeConnected() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_TAPE_CONNECTED) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.NO_TAPE_CONNECTED);	
	}
	
	public boolean excDemoMode() {
		
		return ((mException2 & ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DEMO_MODE) == ProtocolConst.MessagesFromMSBoard.Exceptions.Exceptions2.DEMO_MODE);
	}
	
	public int productId() {
		
		return mProductId;
	}    	
	
	public String dspVersion() {
		
		return "" + ((mDSPVersion >> 12) & 0x0F) + "." + ((mDSPVersion >> 8) & 0x0F) + "." + ((mDSPVersion >> 4) & 0x0F) + "." + ((mDSPVersion >> 0) & 0x0F);
	}
	
	public String mcuVersion() {
		
		// Same nibble layout and example as dspVersion, applied to the value from sequence 11.
		return "" + ((mMCUVersion >> 12) & 0x0F) + "." + ((mMCUVersion >> 8) & 0x0F) + "." + ((mMCUVersion >> 4) & 0x0F) + "." + ((mMCUVersion >> 0) & 0x0F);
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
		
		// Any set bit counts, including bits that have no named SpO2 constant.
		return (mSpO2Exception != 0);
	}

	public boolean excSpO2LowSigIq() {   
	

		// Same single-bit test as the mException2 checks, applied to the SpO2 exception field
		// decoded from sequence 19.
		return ((mSpO2Exception & ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.LOW_SIG_IQ) == ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.LOW_SIG_IQ);
	
	}	
	
	public boolean excSpO2Invalid() {   
		

		return ((mSpO2Exception & ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.INVALID) == ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.INVALID);
	
	}

	public boolean excSpO2Startup() {   
		

		return ((mSpO2Exception & ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.STARTUP) == ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.STARTUP);
	
	}

	public boolean excSpO2InVivoAdj() {   
		

		return ((mSpO2Exception & ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.IN_VIVO_ADJ) == ProtocolConst.MessagesFromMSBoard.Exceptions.SpO2.IN_VIVO_ADJ);
	
	}
	
	public boolean hasPulseRateException() {
		
		return (mPulseRateException != 0);

		
	}
	
	public boolean excPulseRateLowConfidence() {   
		

		// Pulse rate flags come from sequence 20 and use the same 0x0001, 0x0004 and 0x0010 bits
		// as SpO2, so only the field tested tells them apart.
		return ((mPulseRateException & ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.LOW_PR_CONFIDENCE) == ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.LOW_PR_CONFIDENCE);
	
	}	
	
	public boolean excPulseRateInvalid() {   
		

		return ((mPulseRateException & ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.INVALID) == ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.INVALID);
	
	}

	public boolean excPulseRateStartup() {   
		

		return ((mPulseRateException & ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.STARTUP) == ProtocolConst.MessagesFromMSBoard.Exceptions.PulseRate.STARTUP);
	
	}
	
	public boolean hasPerfusionIndexException() {
		
		return (mPerfusionIndexException != 0);

		
	}
	
	public boolean excPerfusionIndexLowConfidence() {   
		

		// Perfusion index flags come from sequence 21. INVALID_SMOOTH 0x0008 and STARTUP_SMOOTH
		// 0x0020 have no SpO2 or pulse rate counterpart.
		return ((mPerfusionIndexException & ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.LOW_PI_CONFIDENCE) == ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.LOW_PI_CONFIDENCE);
	
	}	
	
	public boolean excPerfusionIndexInvalid() {   
		

		return ((mPerfusionIndexException & ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.INVALID) == ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.INVALID);
	
	}

	public boolean excPerfusionIndexInvalidSmooth() {   
		

		return ((mPerfusionIndexException & ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.INVALID_SMOOTH) == ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.INVALID_SMOOTH);
	
	}
	
	public boolean excPerfusionIndexStartup() {   
		

		return ((mPerfusionIndexException & ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.STARTUP) == ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.STARTUP);
	
	}
	
	public boolean excPerfusionIndexStartupSmooth() {   
		

		return ((mPerfusionIndexException & ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.STARTUP_SMOOTH) == ProtocolConst.MessagesFromMSBoard.Exceptions.PerfusionIndex.STARTUP_SMOOTH);
	
	}	
	
	
	public short getDiagnosticFailureCode() {
		return mDiagnosticFailureCode;
	}

	public short getBoardFailureCode() {
		return mBoardFailureCode;
	}

	/**
	 * Each field keeps the last value decoded for its sequence number. Nothing here clears them,
	 * so they stay readable between sets and across reset.
	 */
	private short mPulseRate;
    private float mPerfusionIndex;
    private int mException2;
    private int mProductId;
    private short mDSPVersion;
    private short mMCUVersion;
    private float mSpO2Confidence;
    private float mPulseRateConfidence;
    private float mPerfusionIndexConfidence;
    private short mWCfgPleth;
    private short mWCfgSigIq;
    private short mSpO2Exception;
    private short mPulseRateException;
    private short mPerfusionIndexException;

    private short mDiagnosticFailureCode;
    private short mBoardFailureCode;
    
    /**
     * -1 means no packet has been accepted yet, which makes 0 the only sequence setData will take
     * next. mSeqCount counts the packets accepted since the last sequence 0.
     */
    private int mLastSeq = -1;
    private int mSeqCount = 0;

    public void reset() {
        // mSeqCount is left as it is because accepting sequence 0 sets it to 1.
        mLastSeq = -1;
    }

    // set the sensor data values for a packet 
    // return true if it is the last packet
    public boolean setData(byte[] readData, int offset) {

        // The sequence byte is at offset + 1 and the payload starts at offset + 2. Sequences
        // 13-21 read from offset + 4, so readData must extend that far.
        int i = offset + 1;
        
        // seq is signed. A received byte of 0x80 or above is negative and can never equal mLastSeq
        // + 1, which is at least 0, so it always breaks the run.
        byte seq = readData[i];

        // Out-of-order packet: the run is dropped and this packet's payload is not stored, so the
        // next accepted packet must be sequence 0. For example, last 4 followed by 6 clears the
        // state and returns false.
        if (mLastSeq + 1 != seq) {
            mLastSeq = -1;
            mSeqCount = 0;
            return false;
        } else {
        	
        	// Since mLastSeq + 1 equals seq here, seq 0 is only reached when mLastSeq is -1, which
        	// happens at start, after reset or after a break.
        	if (seq == 0) {
        		mSeqCount = 1;
        	}
        	else {
        		
        		mSeqCount++;
        	}
        }
        // Switches on the same byte as seq. Sequences without a case still count toward the set
        // but store nothing.
        switch (readData[i]) {
            case 7:
            	mException2 = MSBoard.getD(readData, offset+2);
                break;
            case 9:
                mProductId = MSBoard.getU(readData, offset + 2);
            	break;
            case 10:
                mDSPVersion = MSBoard.getD(readData, offset + 2);
                break;
            case 11:
                mMCUVersion = MSBoard.getD(readData, offset + 2);
                break;
            case 0:
                // The received value is divided by ten and rounded to a whole number, e.g. 975 /
                // 10.0f = 97.5 rounds to 98, because Math.round rounds halves up.
                mSpO2 = Math.round(MSBoard.getD(readData, offset + 2)/10.0f);
                break;
            case 1:
                mPulseRate = MSBoard.getD(readData, offset + 2);
                break;
            case 2:
                // Divided by 1000 as a float, e.g. 2500 becomes 2.5.
                mPerfusionIndex = MSBoard.getU(readData, offset + 2)/1000.0f;
                break;
            case 13:
                // Confidence is read at offset + 4 and is in tenths, e.g. 853 -> 85.3.
                mSpO2Confidence = MSBoard.getU(readData, offset + 4) / 10.0f;
                break;
            case 14:
                mPulseRateConfidence = MSBoard.getU(readData, offset + 4) / 10.0f;
                break;
            case 15:
                // Single bytes cast to short keep their sign, so 0xFF reads back as -1.
                mWCfgPleth = (short)readData[offset + 2];
                mWCfgSigIq = (short)readData[offset + 3];
                mPerfusionIndexConfidence = MSBoard.getU(readData, offset + 4) / 10.0f;
                break;
            case 19:
            	mSpO2Exception = MSBoard.getD(readData, offset + 4);
                break;
            case 20:
            	mPulseRateException = MSBoard.getD(readData, offset + 4);
                break;
            case 21:
            	mPerfusionIndexException = MSBoard.getD(readData, offset + 4);
                break;
            case 61:
                mDiagnosticFailureCode = MSBoard.getD(readData, offset + 2);
                break;
            case 62:
                mBoardFailureCode = MSBoard.getD(readData, offset + 2);
                break;
        }
        mLastSeq = seq;
        // True only for the packet that brings the count to 63. Because of the contiguity check,
        // that is sequence 62 at the end of an unbroken run from 0; every other packet returns
        // false.
        if (mSeqCount == ProtocolConst.MessagesFromMSBoard.MAX_SEQ) {
        	return true;
        }
        else {
        	return false;
        }
    }
}
