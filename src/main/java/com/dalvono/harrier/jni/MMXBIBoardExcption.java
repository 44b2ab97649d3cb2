package com.dalvono.harrier.jni;

/**
 * Each constant is a distinct single bit, so several exceptions can be ORed into one int mask and
 * tested with (mask & flag) != 0. A new flag must take a bit no other constant uses.
 */
public interface MMXBIBoardExcption {
      /**
       * Bits 0 to 6 hold the cable group.
       */
      public static final int MSYSDEFS_MX_EXC_NoCableConnected 		= 0x00000001;        /* Cable is not connected to board */
      public static final int MSYSDEFS_MX_EXC_CableLifeExpired		= 0x00000002;        /* Cable Life limit has been reached */
      public static final int MSYSDEFS_MX_EXC_IncompatibleCable		= 0x00000004;        /* Unsupported cable for node board */
      public static final int MSYSDEFS_MX_EXC_UnrecognizedCable	 	= 0x00000008;        /* Cable programming unknown */
      public static final int MSYSDEFS_MX_EXC_DefectiveCable		= 0x00000010;        /* Cable is defective */
      public static final int MSYSDEFS_MX_EXC_CableLifeNearExp		= 0x00000020;        /* Cable Life is near end */
      public static final int MSYSDEFS_MX_EXC_CableRsrv1		    = 0x00000040;
      
      /**
       * Bits 7 to 14 hold the sensor group.
       */
      public static final int MSYSDEFS_MX_EXC_NoSensorConnected		= 0x00000080;        /* Sensor is not connected to board */    
      public static final int MSYSDEFS_MX_EXC_SensorLifeExpired		= 0x00000100;        /* Sensor Life limit has been reached */
      public static final int MSYSDEFS_MX_EXC_IncompatibleSensor	= 0x00000200;        /* Unsupported sensor for node board */
      public static final int MSYSDEFS_MX_EXC_UnrecognizedSensor	= 0x00000400;        /* Sensor programming unknown */
      public static final int MSYSDEFS_MX_EXC_DefectiveSensor		= 0x00000800;        /* Sensor is defective */
      public static final int MSYSDEFS_MX_EXC_EmitterTempOutOfRange	= 0x00001000;        /* Sensor emitter temperature out of range */
      public static final int MSYSDEFS_MX_EXC_SensorCurrentLimitExceeded = 0x00002000;    /* Sensor current limit exceeded */
      public static final int MSYSDEFS_MX_EXC_SensorLifeNearExp	    = 0x00004000;        /* Sensor life is near end */

      /**
       * Bits 15 to 19 hold the tape group.
       */
      public static final int MSYSDEFS_MX_EXC_NoTapeConnected       = 0x00008000;        /* Tape is not connected to board */
      public static final int MSYSDEFS_MX_EXC_TapeLifeExpired		= 0x00010000;        /* Tape life limit has been reached */
      public static final int MSYSDEFS_MX_EXC_IncompatibleTape		= 0x00020000;        /* Unsupported Tape for node board */
      public static final int MSYSDEFS_MX_EXC_UnrecognizedTape	    = 0x00040000;        /* Tape programming unknown */
      public static final int MSYSDEFS_MX_EXC_DefectiveTape		    = 0x00080000;        /* Tape is defective */

      /* Detection Information */
      public static final int MSYSDEFS_MX_EXC_SensorInitializing	= 0x00100000;        /* Currently initializing sensor */
      public static final int MSYSDEFS_MX_EXC_SensorOffPatient		= 0x00200000;        /* Sensor appears to be off Patient */
      public static final int MSYSDEFS_MX_EXC_PulseSearch			= 0x00400000;        /* Searching for a pulse */
      public static final int MSYSDEFS_MX_EXC_InterferenceDetected	= 0x00800000;        /* Interference detected */
      public static final int MSYSDEFS_MX_EXC_LowPerfusion			= 0x01000000;        /* Low Perfusion */
      public static final int MSYSDEFS_MX_EXC_DemoMode              = 0x02000000;        /* Demo mode */
      /**
       * Bit 26 is a tape condition even though it follows the detection flags.
       */
      public static final int MSYSDEFS_MX_EXC_TapeLifeNearExp       = 0x04000000;        /* Tape life is near end */

      /* Board mode exception */
      public static final int MSYSDEFS_MX_EXC_SpO2OnlyMode          = 0x20000000;
      /**
       * These are declared out of bit order: Obsolete is bit 27, CheckSensorConnection is bit 28
       * and SpO2OnlyMode above is bit 29.
       */
      public static final int MSYSDEFS_MX_EXC_Obsolete              = 0x08000000;
      public static final int MSYSDEFS_MX_EXC_CheckSensorConnection = 0x10000000;
}
