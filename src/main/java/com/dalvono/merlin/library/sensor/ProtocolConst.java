/*
 * Holds byte and short constants for two message directions, plus two helpers that render a byte
 * as text. MessagesToMSBoard groups command codes and bit-field values that combine with OR into
 * configuration bytes. MessagesFromMSBoard groups sequence numbers and the exception and failure
 * values that SensorDataSet tests against the fields it decodes. SensorDataSet.setData compares
 * its running packet count with MAX_SEQ to decide when a full set has arrived. The two helpers
 * share no state beyond the read-only digit table.
 */
package com.dalvono.merlin.library.sensor;

public class ProtocolConst {
	
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15. Both digits of byteToHexString come from
     * here, so it must keep exactly sixteen entries in this order.
     */
    private static char[] UPPER_CASE_DIGITS =
        {'0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	public static class MessagesToMSBoard {

		public static final byte SOM                   = 0x02;
		public static final byte EOM                   = 0x03;

		/**
		 * Command codes run 0x00-0x0A here and continue with 0x0B-0x0E under Other Command
		 * Constants. No two CMD_ constants share a value, so a new command needs a code not
		 * already taken.
		 */
		public static final byte CMD_BM                = 0x00;
		public static final byte CMD_DWC               = 0x01;
		public static final byte CMD_SPO2_AT           = 0x02;
		public static final byte CMD_AM                = 0x03;
		public static final byte CMD_AWC               = 0x04;
		public static final byte CMD_LED_DCC     		= 0x05;
		public static final byte CMD_PAVM		        = 0x06;
		public static final byte CMD_TSS               = 0x07;
		public static final byte CMD_TDS               = 0x08;
		public static final byte CMD_TDR               = 0x09;
		public static final byte CMD_CDIPT 			= (byte)0x0A;

	    /*  Bit Masks                               */
	    public static final byte DWC_DS_MASK = (byte)0x03;
	    /**
	     * With DWC_DS_MASK above, the DWC masks split one byte into disjoint fields: bits 0-1 for
	     * DS, bits 2-3 for SCL and bits 4-7 for SRC. Each value below lies inside its own mask, so
	     * one value per field can be OR-ed together, e.g. DWC_DS_16BIT | DWC_SCL_BP |
	     * DWC_SRC_RAW_IR = 0x01 | 0x04 | 0x10 = 0x15.
	     */
	    public static final byte DWC_SCL_MASK = (byte)0x0C;
	    public static final byte DWC_SRC_MASK = (byte)0xF0;
	    public static final byte DWC_DS_8BIT = (byte)0x00;
	    public static final byte DWC_DS_16BIT =(byte)0x01;
	    public static final byte DWC_DS_32BIT = (byte)0x02;
	    /* DWC_SCL Values                           */
	    public static final byte DWC_SCL_NONE = (byte)0x00;
	    /**
	     * SCL values occupy bits 2-3 only. To read one back, mask with DWC_SCL_MASK and compare,
	     * e.g. 0x0D & 0x0C = 0x0C matches DWC_SCL_CLP_AS.
	     */
	    public static final byte DWC_SCL_BP = (byte)0x04;
	    public static final byte DWC_SCL_CONT_AS = (byte)0x08;
	    public static final byte DWC_SCL_CLP_AS = (byte)0x0C;
	    /*  DWC_SRC Values                          */
	    public static final byte DWC_SRC_OFF = (byte)0x00;
	    /**
	     * SRC values are whole 4-bit codes in bits 4-7 rather than single flags. DWC_SRC_BEEP 0x30
	     * equals RAW_IR | RAW_RD, so they must be compared after masking, not tested bit by bit.
	     */
	    public static final byte DWC_SRC_RAW_IR = (byte)0x10;
	    public static final byte DWC_SRC_RAW_RD = (byte)0x20;
	    public static final byte DWC_SRC_SIG_IQ = (byte)0x40;
	    public static final byte DWC_SRC_BEEP = (byte)0x30;
	    public static final byte DWC_SRC_SIG_IQ_ST = (byte)0x50;
	    public static final byte DWC_SRC_BEEP_ST = (byte)0x60;
	    /*  AWC constants                           */
	    public static final byte AWC_ENB_MASK = (byte)0x03;
	    /**
	     * AWC bytes use the same layout as DWC: ENB in bits 0-1, SCL in bits 2-3 and SRC in bits
	     * 4-7, e.g. AWC_ENB_ON | AWC_SCL_CONT_AS | AWC_SRC_RAW_IR = 0x01 | 0x08 | 0x10 = 0x19.
	     */
	    public static final byte AWC_ENB_OFF = (byte)0x00;
	    public static final byte AWC_ENB_ON = (byte)0x01;
	    /*  AWC_SCL Values                          */
	    public static final byte AWC_SCL_MASK = (byte)0x0C;
	    public static final byte AWC_SCL_NONE = (byte)0x00;
	    public static final byte AWC_SCL_CONT_AS = (byte)0x08;
	    /*  AWC_SRC Values                          */
	    public static final byte AWC_SRC_MASK = (byte)0xF0;
	    public static final byte AWC_SRC_NONE = (byte)0x00;
	    public static final byte AWC_SRC_RAW_IR = (byte)0x10;
	    /*	Other Command Constants					*/
	    public static final byte CMD_PM_ACK = (byte)0x0E;
	    public static final byte CMD_PVI_AM = (byte)0x0C;
	    public static final byte CMD_EBPI = (byte)0x0B;
	    public static final byte CMD_WM = (byte)0x0D;
	    /**
	     * BM_ values are distinct codes from 0x00 to 0x05, compared by equality. BM_ETM (0x04) is
	     * listed after BM_EPM (0x05), so the order here does not follow the values.
	     */
	    public static final byte BM_NM = (byte)0x00;
	    public static final byte BM_TM = (byte)0x01;
	    public static final byte BM_PM = (byte)0x02;
	    public static final byte BM_ENM = (byte)0x03;
	    public static final byte BM_EPM = (byte)0x05;
	    public static final byte BM_ETM = (byte)0x04;
	}

    public static class MessagesFromMSBoard {
    	/**
    	 * Each SOM_/EOM_ pair differs by one (2/3, 5/6, 11/12, 14/15), and no value appears in two
    	 * pairs, so a single byte identifies which pair it belongs to.
    	 */
    	public static final byte SOM_N  = 2; 
    	public static final byte EOM_N  = 3;
    	public static final byte SOM_T  = 5;
    	public static final byte EOM_T  = 6;
    	public static final byte SOM_EN = 11;
    	public static final byte EOM_EN = 12;
    	public static final byte SOM_ET = 14;
    	public static final byte EOM_ET = 15;  
	    /**
	     * SEQ_ values 0-62 name every position in a data set. SensorDataSet.setData switches on
	     * the same numbers directly and accepts them only in ascending order, starting from 0.
	     */
	    public static final byte SEQ_00 = 0;
	    public static final byte SEQ_01 = 1;
	    public static final byte SEQ_02 = 2;
	    public static final byte SEQ_03 = 3;
	    public static final byte SEQ_04 = 4;
	    public static final byte SEQ_05 = 5;
	    public static final byte SEQ_06 = 6;
	    public static final byte SEQ_07 = 7;
	    public static final byte SEQ_08 = 8;
	    public static final byte SEQ_09 = 9;
	    public static final byte SEQ_10 = 10;
	    public static final byte SEQ_11 = 11;
	    public static final byte SEQ_12 = 12;
	    public static final byte SEQ_13 = 13;
	    public static final byte SEQ_14 = 14;
	    public static final byte SEQ_15 = 15;
	    public static final byte SEQ_16 = 16;
	    public static final byte SEQ_17 = 17;
	    public static final byte SEQ_18 = 18;
	    public static final byte SEQ_19 = 19;
	    public static final byte SEQ_20 = 20;
	    public static final byte SEQ_21 = 21;
	    public static final byte SEQ_22 = 22;
	    public static final byte SEQ_23 = 23;
	    public static final byte SEQ_24 = 24;
	    public static final byte SEQ_25 = 25;
	    public static final byte SEQ_26 = 26;
	    public static final byte SEQ_27 = 27;
	    public static final byte SEQ_28 = 28;
	    public static final byte SEQ_29 = 29;
	    public static final byte SEQ_30 = 30;
	    public static final byte SEQ_31 = 31;
	    public static final byte SEQ_32 = 32;
	    public static final byte SEQ_33 = 33;
	    public static final byte SEQ_34 = 34;
	    public static final byte SEQ_35 = 35;
	    public static final byte SEQ_36 = 36;
	    public static final byte SEQ_37 = 37;
	    public static final byte SEQ_38 = 38;
	    public static final byte SEQ_39 = 39;
	    public static final byte SEQ_40 = 40;
	    public static final byte SEQ_41 = 41;
	    public static final byte SEQ_42 = 42;
	    public static final byte SEQ_43 = 43;
	    public static final byte SEQ_44 = 44;
	    public static final byte SEQ_45 = 45;
	    public static final byte SEQ_46 = 46;
	    public static final byte SEQ_47 = 47;
	    public static final byte SEQ_48 = 48;
	    public static final byte SEQ_49 = 49;
	    public static final byte SEQ_50 = 50;
	    public static final byte SEQ_51 = 51;
	    public static final byte SEQ_52 = 52;
	    public static final byte SEQ_53 = 53;
	    public static final byte SEQ_54 = 54;
	    public static final byte SEQ_55 = 55;
	    public static final byte SEQ_56 = 56;
	    public static final byte SEQ_57 = 57;
	    public static final byte SEQ_58 = 58;
	    public static final byte SEQ_59 = 59;
	    public static final byte SEQ_60 = 60;
	    public static final byte SEQ_61 = 61;
	    public static final byte SEQ_62 = 62;
	    /**
	     * Number of packets in a full set. Sequences 0-62 give 63 accepted packets, and setData
	     * returns true when its count reaches this value.
	     */
	    public static final int  MAX_SEQ = 63;
    	/**
    	 * The values below are bit flags read with (field & FLAG) == FLAG in SensorDataSet, so
    	 * several can be set at once. The per-parameter classes share 0x0001, 0x0004 and 0x0010
    	 * for their low-confidence, invalid and startup bits.
    	 */
    	public static class Exceptions {
    		public static class PerfusionIndex {
    		    public static final short LOW_PI_CONFIDENCE = (short)0x0001;
    		    public static final short INVALID = (short)0x0004;
    		    public static final short INVALID_SMOOTH = (short)0x0008;
    		    public static final short STARTUP = (short)0x0010;
    		    public static final short STARTUP_SMOOTH = (short)0x0020;
    		}
    		public static class PulseRate {
    		    public static final short LOW_PR_CONFIDENCE = (short)0x0001;
    		    public static final short INVALID = (short)0x0004;
    		    public static final short STARTUP = (short)0x0010;
    		}
    		public static class SpO2 {
    		    public static final short LOW_SIG_IQ  = (short)0x0001;
    		    public static final short INVALID = (short)0x0004;
    		    public static final short STARTUP = (short)0x0010;
    		    public static final short IN_VIVO_ADJ = (short)0x0200;
    		}
    		
    		public static class BoardFailureCodes {
    		}
    		
    		/**
    		 * Unlike the flag classes, these are plain codes. SHORTED_DETECTOR 0x03 equals
    		 * OPEN_LED | SHORTED_LED, so a value must be compared by equality, not masked.
    		 */
    		public static class SensorFailure {
    	        public static final byte NO_FAILURE = 0x00;
    	        public static final byte OPEN_LED = 0x01;
    	        public static final byte SHORTED_LED = 0x02;
    	        public static final byte SHORTED_DETECTOR = 0x03;
    	        public static final byte BAD_SENSOR_ID_OFFSET = 0x04;
    	        public static final byte PROCAL_FAILURE = 0x05;
    	        public static final byte MEMORY_FAILURE = 0x06;
    	        public static final byte MISMATCHED_SITE_ID = 0x08;
    	    }
    		
    		public static class Exceptions2 {
    	        /**
    	         * These bits are read from sequence 7 into SensorDataSet.mException2. Each exc
    	         * method there checks one bit, and hasPatient tests seven of them.
    	         */
    	        public static final short NO_SENSOR_CONNECTED = 0x0001;
    	        public static final short DEFECTIVE_SENSOR = 0x0002;
    	        public static final short LOW_PERFUSION = 0x0004;
    	        public static final short PULSE_SEARCH = 0x0008;
    	        public static final short INTERFERENCE_DETECTED = 0x0010;
    	        public static final short SENSOR_OFF_PATIENT = 0x0020;
    	        public static final short TOO_MUCH_AMBIENT_LIGHT = 0x0040;
    	        public static final short UNRECOGNIZED_SENSOR = 0x0080;
    	        public static final short LOW_SIGNAL_IQ = 0x0400;
    	        public static final short DALVONO_SET_ACTIVE = 0x0800;
    	        public static final short NO_CABLE_CONNECTED = 0x1000;
    	        public static final short NO_TAPE_CONNECTED = 0x2000;
    	        public static final short DEMO_MODE = 0x4000;
    	    }
    		
    		public static class DiagnosticFailureCodes {
    	    }
    	}
    }
    
    /**
     * Converts to two uppercase hex digits with a leading zero. For example, (byte)0xA5 is -91 and
     * masks to 165; the high nibble 10 gives 'A' and the low nibble 5 gives '5', so the result is
     * "A5".
     */
    public static String byteToHexString(byte b) {
    	
        char[] buf = new char[2];
        // Masking keeps the value in 0-255, so the sign bits of a negative byte never enter the
        // shift.
        int i = b & 0xff;
        // Shift binds tighter than &, so this is (i >>> 4) & 0xf, the upper four bits.
        buf[0] = UPPER_CASE_DIGITS[i >>> 4 & 0xf];
        buf[1] = UPPER_CASE_DIGITS[i & 0xf];
        return new String(buf, 0, buf.length);
    }
    
    /**
     * Renders all eight bits, most significant first, with zero padding, e.g. (byte)0x05 gives
     * "00000101" and (byte)0x80 gives "10000000".
     */
    public static String byteToBinaryString(byte b) {
    	
        char[] buf = new char[8];
        
        for (int i = 0; i < 8; i++) {
        	
        	int mask = 1 << i;
        	int val =  (b & mask);
        	// Bit i lands at index 7 - i, so bit 0 ends up last. val equals mask only when bit i
        	// of b is set; for bit 7, the sign extension of a negative byte keeps that bit set.
        	buf[8-(1+i)] = (val == mask) ?  '1' : '0';
        }
        
        return new String(buf, 0, buf.length);
    }
    

}
