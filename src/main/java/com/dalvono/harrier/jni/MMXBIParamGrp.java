/*
 * Defines the parameter-group codes as an enum whose fromInt maps a raw integer back to its
 * constant, falling back to MMXBI_PARAM_GRP_NONE for codes with no match.
 */
package com.dalvono.harrier.jni;

public class MMXBIParamGrp {
    public enum MMXBIParamGrpEnums
    {
        /* defining groups of parameters to be managed */
        MMXBI_PARAM_GRP_NONE(0),
        MMXBI_PARAM_GRP_FUNC_SPO2(0x00021000),     
        MMXBI_PARAM_GRP_PR(0x00021001),            
        MMXBI_PARAM_GRP_PI(0x00021002),            
        MMXBI_PARAM_GRP_PVI(0x00021003),           
        MMXBI_PARAM_GRP_RRP(0x00021004),           
        MMXBI_PARAM_GRP_PREC_MODE(0x00021005),     
        MMXBI_PARAM_GRP_SIG_DIGITS(0x00021006),    
        MMXBI_PARAM_GRP_SYS_EXC(0x00021009),       
        MMXBI_PARAM_GRP_BOARD_FAIL(0x0002100A),    
        MMXBI_PARAM_GRP_SENSOR(0x0002100B),        
        MMXBI_PARAM_GRP_VERSION(0x0002100C),
        MMXBI_PARAM_GRP_INT_HARBI_WAVEFORM(0x10020000);
        
        /**
         * Filled on the first fromInt call and reused afterwards.
         */
        private static MMXBIParamGrpEnums[] values = null;

        private int value;

        MMXBIParamGrpEnums(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Compares stored values because the codes are sparse and unrelated to the ordinals; for
         * example 0x0002100A returns MMXBI_PARAM_GRP_BOARD_FAIL, while 0x00021007 has no constant
         * and returns MMXBI_PARAM_GRP_NONE, as 0 does.
         */
        public static MMXBIParamGrpEnums fromInt(int i) {
            if (values == null) {
                values = MMXBIParamGrpEnums.values();
            }
            for (MMXBIParamGrpEnums v : values) {
                if (v.getValue() == i) {
                    return v;
                }
            }
            return MMXBIParamGrpEnums.MMXBI_PARAM_GRP_NONE;
        }
    }
 
}
