/*
 * Defines byte codes for a second message format: a start byte, command codes with ACK and NACK
 * replies, and error codes. It also gives the bit layouts for system exceptions, per-parameter
 * exceptions and a parameter selection mask. It holds no state and no logic.
 */
package com.dalvono.merlin.library.sensor;

public class TalonConst {
	
	public static final byte SOM = 0x77;

    public static final byte CMD_GET_DEVICE_INFO = (byte)0x01;
    public static final byte CMD_SET_CLOCK = (byte)0x02;
    public static final byte CMD_ENABLE_STREAM = (byte)0x03;
    public static final byte CMD_WAVEFORMS = (byte)0x04;
    public static final byte CMD_PARAMETERS = (byte)0x05;
    public static final byte CMD_GET_TREND_RECORD = (byte)0x06;
    public static final byte CMD_CLEAR_ALL_TREND = (byte)0x07;
    public static final byte CMD_RESET_DEFAULT_SETTINGS = (byte)0x08;
    public static final byte CMD_READ_SETTING = (byte)0x09;
    public static final byte CMD_WRITE_SETTING = (byte)0x0A;
    
    /**
     * 0xFE and 0xFF exceed the range of a signed byte, so the casts store them as -2 and -1.
     * Compare them with received bytes as bytes, not as 0-255 ints.
     */
    public static final byte CMD_ACK = (byte)0xFE;
    public static final byte CMD_NACK = (byte)0xFF;
    
    public static final byte ERROR_OUT_OF_RANGE = (byte)0x01;
    public static final byte ERROR_COMMAND_FAILED = (byte)0x02;
    public static final byte ERROR_NOT_SUPPORTED = (byte)0x03;
    public static final byte ERROR_RECORD_CORRUPTED = (byte)0x04;
    public static final byte ERROR_CRC = (byte)0x05;
	
	/**
	 * These are single bits 21-24, which are too high for a short, so any value tested against
	 * them must be at least an int.
	 */
	public static class TalonSystemException {

    	public static final int SENSOR_OFF_PATIENT = (0x01 << 21); // 2097152
    	public static final int PULSE_SEARCH = (0x01 << 22) ; //  4194304
    	public static final int INTERFERENCE_DETECTED = (0x01 << 23); // 8388608
    	public static final int LOW_PERFUSION_INDEX = (0x01 << 24); // 16777216
    }

	public static class ParameterExceptions {
		public static class SpO2 {
			/**
			 * These use the same 0x0001, 0x0004 and 0x0010 bits as ProtocolConst's per-parameter
			 * exceptions, and all five parameters here share them.
			 */
			public static final short LOW_SIG_IQ = 0x0001; // 1
			public static final short INVALID = 0x0004; // 4,
			public static final short STARTUP = 0x0010; // 16,
		}
		public static class PulseRate {
			public static final short LOW_PR_CONFIDENCE = 0x0001; // 1,
			public static final short INVALID = 0x0004; // 4,
			public static final short STARTUP = 0x0010; // 16
		}
		public static class PerfusionIndex {
			public static final short LOW_PI_CONFIDENCE = 0x0001; // 1,
			public static final short INVALID = 0x0004; // 4,
			public static final short STARTUP = 0x0010; // 16,
		}
		public static class PlethVariabilityIndex {
			public static final short LOW_PVI_CONFIDENCE = 0x0001; // 1,
			public static final short INVALID = 0x0004; // 4,
			public static final short STARTUP = 0x0010; // 16,
		}
		public static class RespirationRate {
			public static final short LOW_RRp_CONFIDENCE = 0x0001; // 1,
			public static final short INVALID = 0x0004; // 4,
			public static final short STARTUP = 0x0010; // 16,
		}    	
	}
	
	public static class ParameterBitMasks {
        /**
         * One bit per parameter, so several combine by OR, e.g. SpO2, pulse rate and perfusion
         * index give 0x0001 | 0x0002 | 0x0008 = 0x000B.
         */
        public static final short MASK_SPO2 = (short)0x0001;
        public static final short MASK_PR = (short)0x0002;
        public static final short MASK_PVI = (short)0x0004;
        public static final short MASK_PI = (short)0x0008;
        public static final short MASK_RRp = (short)0x0010;		
	}

}
