/*
 * Holds a state and substate pair, each converted from an integer code by its own enum's fromInt,
 * and lets setStateSubstateValues replace both. The class is marked deprecated. Both fromInt
 * methods index the cached values() array directly, so each enum's codes must stay equal to its
 * ordinals.
 */
package com.dalvono.harrier.jni;

@Deprecated
public class MMXBIStateSubstateEnums {

    public enum MMXBIState
    {
        MMXBI_STATE_UNAVAILABLE(0),
        MMXBI_STATE_INITIALIZE(1),
        MMXBI_STATE_CONFIGURE_SUBSYSTEM(2),
        MMXBI_STATE_SYSTEM_RUN(3),
        MMXBI_STATE_SYSTEM_DONE(4),
        MMXBI_STATE_MX_PROG(5),
        MMXBI_STATE_INIT_PASSTHRU_MODE(6),
        MMXBI_STATE_SHUTDOWN_NOTICE(7),
        MMXBI_STATE_SHUTDOWN_WAIT(8),
        MMXBI_STATE_INVALID_SYSTEM_APP(9);
        
        private static MMXBIState[] values = null;

        private int value;

        MMXBIState(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Valid codes are 0 to 9; fromInt(3) returns values[3], which is MMXBI_STATE_SYSTEM_RUN,
         * and any code outside that range throws ArrayIndexOutOfBoundsException.
         */
        public static MMXBIState fromInt(int i) {
            if (values == null) {
                values = MMXBIState.values();
            }
            return values[i];
        }
    }
    
    public enum MMXBISubstate
    {
        MMXBI_SUBSTATE_UNAVAILABLE(0),
        MMXBI_SUBSTATE_RESET(1),
        MMXBI_SUBSTATE_START_BD_INTERFACE(2),
        MMXBI_SUBSTATE_RESET_WAIT(3),
        MMXBI_SUBSTATE_CONFIG_WAIT(4),
        MMXBI_SUBSTATE_REQ_BAUD(5),
        MMXBI_SUBSTATE_WAIT_BAUD_ACK(6),
        MMXBI_SUBSTATE_BAUD_WAIT(7),
        MMXBI_SUBSTATE_CONFIGURE_HOST_PROTREV(8),
        MMXBI_SUBSTATE_WAIT_HOST_PROTREV_ACK(9),
        MMXBI_SUBSTATE_CONFIGURE_DEBUG_MODE(10),
        MMXBI_SUBSTATE_WAIT_DEBUG_ACK(11),
        MMXBI_SUBSTATE_REQ_VERSION(12),
        MMXBI_SUBSTATE_WAIT_VERSION(13),
        MMXBI_SUBSTATE_REQ_SUBSYSTEM_PARAMS(14),
        MMXBI_SUBSTATE_WAIT_SUBSYSTEM_PARAMS(15),
        MMXBI_SUBSTATE_CONFIGURE_PARAMS(16),
        MMXBI_SUBSTATE_WAIT_PARAMS_ACK(17),
        MMXBI_SUBSTATE_CONFIGURE_WAVE(18),
        MMXBI_SUBSTATE_WAIT_WAVE_ACK(19),
        MMXBI_SUBSTATE_CONFIGURE_EEG_REF_WAVE(20),
        MMXBI_SUBSTATE_WAIT_EEG_REF_WAVE_ACK(21),
        MMXBI_SUBSTATE_CONFIGURE_EEG_BIPOLAR_WAVE(22),
        MMXBI_SUBSTATE_WAIT_EEG_BIPOLAR_WAVE_ACK(23),
        MMXBI_SUBSTATE_CONFIGURE_SPECTRAL_WAVE(24),
        MMXBI_SUBSTATE_WAIT_SPECTRAL_WAVE_ACK(25),
        MMXBI_SUBSTATE_CONFIGURE_HISPEED_WAVE(26),
        MMXBI_SUBSTATE_WAIT_HISPEED_WAVE_ACK(27),
        MMXBI_SUBSTATE_CONFIGURE_MODE(28),
        MMXBI_SUBSTATE_WAIT_MODE_ACK(29),
        MMXBI_SUBSTATE_RUN(30),
        /**
         * Converted like any other constant: fromInt(31) returns this one, and 31 is the highest
         * code fromInt accepts.
         */
        MMXBI_NUM_MAX_CONFIG_SUBSTATE(31);
        
        private static MMXBISubstate[] values = null;

        private int value;

        MMXBISubstate(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Valid codes are 0 to 31; fromInt(13) returns MMXBI_SUBSTATE_WAIT_VERSION, and a code
         * outside that range throws ArrayIndexOutOfBoundsException.
         */
        public static MMXBISubstate fromInt(int i) {
            if (values == null) {
                values = MMXBISubstate.values();
            }
            return values[i];
        }
    }
    
    private MMXBIState mMMXBIState;
    private MMXBISubstate mMMXBISubstate;
    
    /**
     * Throws if either code is out of range, so no object is ever built with only part of the
     * pair.
     */
    public MMXBIStateSubstateEnums(int stateValue, int subStateValue) {
        mMMXBIState = MMXBIState.fromInt(stateValue);
        mMMXBISubstate = MMXBISubstate.fromInt(subStateValue);
    }
    
    /**
     * The state is converted and stored before the substate. If subStateValue is out of range, the
     * exception leaves the new state paired with the old substate; a bad stateValue leaves both
     * unchanged.
     */
    public void setStateSubstateValues(int stateValue, int subStateValue) {
        mMMXBIState = MMXBIState.fromInt(stateValue);
        mMMXBISubstate = MMXBISubstate.fromInt(subStateValue);
    }
        
    public MMXBIState getMMXBIState() {
        return mMMXBIState;
    }
    
    public MMXBISubstate getMMXBISubstate() {
        return mMMXBISubstate;
    }
}
