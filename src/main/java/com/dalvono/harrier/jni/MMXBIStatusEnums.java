/*
 * Converts an integer status code into an MMXBIStatus and keeps the current one, which
 * setMMXBIStatus can replace and getMMXBIStatus reads. The private int constants give each status
 * its code, running from 0 to 19 in the same order the enum declares them. fromInt uses the code
 * directly as an index into that declaration order, so no search is needed.
 */
package com.dalvono.harrier.jni;

public class MMXBIStatusEnums {
    /**
     * Keep these codes consecutive from 0 and in enum declaration order; a code that skips a
     * number, or an entry declared out of order, would make fromInt return a neighbouring status.
     */
    private static final int _MMXBI_STATUS_UNKNOWN                  = 0;
    private static final int _MMXBI_STATUS_NOT_AVAILABLE            = 1;
    private static final int _MMXBI_STATUS_NORMAL                   = 2;
    private static final int _MMXBI_STATUS_BOARD_FAILURE            = 3;
    private static final int _MMXBI_STATUS_BOARD_SHUTDOWN           = 4;    
    private static final int _MMXBI_STATUS_PROG_BOARD               = 5;    
    private static final int _MMXBI_STATUS_PROG_BOARD_ERROR         = 6;    
    private static final int _MMXBI_STATUS_PROG_BOARD_COMPLETE      = 7;    
    private static final int _MMXBI_STATUS_PASSTHRU                 = 8;    
    private static final int _MMXBI_STATUS_BAD_PACKET               = 9;    
    private static final int _MMXBI_STATUS_INVALID_CMD              = 10;    
    private static final int _MMXBI_STATUS_BANDWIDTH_PROBLEM        = 11;    
    private static final int _MMXBI_STATUS_INVALID_SYSTEM_APP       = 12;    
    private static final int _MMXBI_STATUS_BOARD_LOCKED             = 13;    
    private static final int _MMXBI_STATUS_UNKNOWN_NAK              = 14;    
    private static final int _MMXBI_STATUS_INVALID_CFG              = 15;    
    private static final int _MMXBI_STATUS_PARAM_TIMEOUT            = 16;    
    private static final int _MMXBI_STATUS_RESP_TIMEOUT             = 17;    
    private static final int _MMXBI_STATUS_SET_BAUD_RATE_ERROR      = 18;    
    private static final int _MMXBI_STATUS_SUBSYSTEM_DONE           = 19;    
    
    public enum MMXBIStatus
    {
        MMXBI_STATUS_UNKNOWN(_MMXBI_STATUS_UNKNOWN),
        MMXBI_STATUS_NOT_AVAILABLE(_MMXBI_STATUS_NOT_AVAILABLE),
        MMXBI_STATUS_NORMAL(_MMXBI_STATUS_NORMAL),
        MMXBI_STATUS_BOARD_FAILURE(_MMXBI_STATUS_BOARD_FAILURE),
        MMXBI_STATUS_BOARD_SHUTDOWN(_MMXBI_STATUS_BOARD_SHUTDOWN),
        MMXBI_STATUS_PROG_BOARD(_MMXBI_STATUS_PROG_BOARD),
        MMXBI_STATUS_PROG_BOARD_ERROR(_MMXBI_STATUS_PROG_BOARD_ERROR),
        MMXBI_STATUS_PROG_BOARD_COMPLETE(_MMXBI_STATUS_PROG_BOARD_COMPLETE),
        MMXBI_STATUS_PASSTHRU(_MMXBI_STATUS_PASSTHRU),
        MMXBI_STATUS_BAD_PACKET(_MMXBI_STATUS_BAD_PACKET),
        MMXBI_STATUS_INVALID_CMD(_MMXBI_STATUS_INVALID_CMD),
        MMXBI_STATUS_BANDWIDTH_PROBLEM(_MMXBI_STATUS_BANDWIDTH_PROBLEM),
        MMXBI_STATUS_INVALID_SYSTEM_APP(_MMXBI_STATUS_INVALID_SYSTEM_APP),
        MMXBI_STATUS_BOARD_LOCKED(_MMXBI_STATUS_BOARD_LOCKED),
        MMXBI_STATUS_UNKNOWN_NAK(_MMXBI_STATUS_UNKNOWN_NAK),
        MMXBI_STATUS_INVALID_CFG(_MMXBI_STATUS_INVALID_CFG),
        MMXBI_STATUS_PARAM_TIMEOUT(_MMXBI_STATUS_PARAM_TIMEOUT),
        MMXBI_STATUS_RESP_TIMEOUT(_MMXBI_STATUS_RESP_TIMEOUT),
        MMXBI_STATUS_SET_BAUD_RATE_ERROR(_MMXBI_STATUS_SET_BAUD_RATE_ERROR),
        MMXBI_STATUS_SUBSYSTEM_DONE(_MMXBI_STATUS_SUBSYSTEM_DONE);
        
        /**
         * Filled from values() on the first fromInt call; because values() returns a new array
         * each time, this cache avoids a copy on every lookup.
         */
        private static MMXBIStatus[] values = null;

        private int value;

        MMXBIStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Returns values[i], so fromInt(3) gives MMXBI_STATUS_BOARD_FAILURE and fromInt(19) gives
         * MMXBI_STATUS_SUBSYSTEM_DONE. A negative code or one above 19 throws
         * ArrayIndexOutOfBoundsException, and no code falls back to MMXBI_STATUS_UNKNOWN.
         */
        public static MMXBIStatus fromInt(int i) {
            if (values == null) {
                values = MMXBIStatus.values();
            }
            return values[i];
        }
        
    }
    
    private MMXBIStatus mMMXBIStatus;

    public MMXBIStatusEnums(int value) {
        mMMXBIStatus = MMXBIStatus.fromInt(value);
    }
    
    /**
     * If value is out of range, the exception is raised before the assignment, so the previous
     * status stays in place.
     */
    public void setMMXBIStatus(int value) {
        mMMXBIStatus = MMXBIStatus.fromInt(value);
    }
    
    public MMXBIStatus getMMXBIStatus() {
        return mMMXBIStatus;
    }
    
}
