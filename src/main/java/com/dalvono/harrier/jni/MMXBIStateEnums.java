/*
 * Converts an integer state code into an MMXBIState and keeps the current one, which setStateValue
 * can replace and getMMXBIState reads. The private int constants fix each state's code. fromInt
 * relies on those codes running from 0 to 17 in declaration order, so a code also serves as an
 * array index.
 */
package com.dalvono.harrier.jni;

public class MMXBIStateEnums {

    /**
     * These codes must stay consecutive from 0 and match the enum's declaration order; a gap or a
     * reordering would make fromInt return the wrong state.
     */
    private static final int _MMXBI_STATE_UNKNOWN               = 0;
    private static final int _MMXBI_STATE_RESET                 = 1;
    private static final int _MMXBI_STATE_START_BD_INTERFACE    = 2;
    private static final int _MMXBI_STATE_RESET_WAIT            = 3;      
    private static final int _MMXBI_STATE_CONFIG_WAIT           = 4;    
    private static final int _MMXBI_STATE_REQ_BOARD_INFO        = 5;
    private static final int _MMXBI_STATE_WAIT_BOARD_INFO       = 6;    
    private static final int _MMXBI_STATE_REQ_BAUD              = 7;
    private static final int _MMXBI_STATE_WAIT_BAUD_ACK         = 8;   
    private static final int _MMXBI_STATE_BAUD_WAIT             = 9;
    private static final int _MMXBI_STATE_CONFIGURE_MODE        = 10;
    private static final int _MMXBI_STATE_WAIT_MODE_ACK         = 11;
    private static final int _MMXBI_STATE_RUN                   = 12;
    private static final int _MMXBI_STATE_DONE                  = 13;    
    private static final int _MMXBI_STATE_SHUTDOWN_NOTICE       = 14;    
    private static final int _MMXBI_STATE_SHUTDOWN_WAIT         = 15;      
    private static final int _MMXBI_STATE_MX_PROG               = 16;    
    private static final int _MMXBI_STATE_INVALID_SYSTEM_APP    = 17;    

    public enum MMXBIState
    {
        MMXBI_STATE_UNKNOWN(_MMXBI_STATE_UNKNOWN),
        MMXBI_STATE_RESET(_MMXBI_STATE_RESET),
        MMXBI_STATE_START_BD_INTERFACE(_MMXBI_STATE_START_BD_INTERFACE),
        MMXBI_STATE_RESET_WAIT(_MMXBI_STATE_RESET_WAIT),
        MMXBI_STATE_CONFIG_WAIT(_MMXBI_STATE_CONFIG_WAIT),
        MMXBI_STATE_REQ_BOARD_INFO(_MMXBI_STATE_REQ_BOARD_INFO),
        MMXBI_STATE_WAIT_BOARD_INFO(_MMXBI_STATE_WAIT_BOARD_INFO),
        MMXBI_STATE_REQ_BAUD(_MMXBI_STATE_REQ_BAUD),
        MMXBI_STATE_WAIT_BAUD_ACK(_MMXBI_STATE_WAIT_BAUD_ACK),
        MMXBI_STATE_BAUD_WAIT(_MMXBI_STATE_BAUD_WAIT),
        MMXBI_STATE_CONFIGURE_MODE(_MMXBI_STATE_CONFIGURE_MODE),
        MMXBI_STATE_WAIT_MODE_ACK(_MMXBI_STATE_WAIT_MODE_ACK),
        MMXBI_STATE_RUN(_MMXBI_STATE_RUN),
        MMXBI_STATE_DONE(_MMXBI_STATE_DONE),
        MMXBI_STATE_SHUTDOWN_NOTICE(_MMXBI_STATE_SHUTDOWN_NOTICE),
        MMXBI_STATE_SHUTDOWN_WAIT(_MMXBI_STATE_SHUTDOWN_WAIT),
        MMXBI_STATE_MX_PROG(_MMXBI_STATE_MX_PROG),
        MMXBI_STATE_INVALID_SYSTEM_APP(_MMXBI_STATE_INVALID_SYSTEM_APP);
        
        private static MMXBIState[] values = null;

        private int value;

        MMXBIState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Indexes the cached values() array directly instead of searching, which works only
         * because each value equals its ordinal; fromInt(12) returns values[12], which is
         * MMXBI_STATE_RUN. A negative code or one above 17 throws ArrayIndexOutOfBoundsException
         * instead of mapping to MMXBI_STATE_UNKNOWN.
         */
        public static MMXBIState fromInt(int i) {
            if (values == null) {
                values = MMXBIState.values();
            }
            return values[i];
        }
    }
    
    private MMXBIState mMMXBIState;
    
    public MMXBIStateEnums(int value) {
        mMMXBIState = MMXBIState.fromInt(value);
    }
    
    /**
     * Uses the same conversion as the constructor; if value is out of range, the exception is
     * thrown before the assignment, so the previous state is kept.
     */
    public void setStateValue(int value) {
        mMMXBIState = MMXBIState.fromInt(value);
    }
        
    public MMXBIState getMMXBIState() {
        return mMMXBIState;
    }

}
