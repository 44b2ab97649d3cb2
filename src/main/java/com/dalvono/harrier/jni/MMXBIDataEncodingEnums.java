/*
 * Turns an integer encoding code into an MMXBIDataEncoding constant and holds that one result,
 * which getMMXBIDataEncoding returns; any code with no matching constant becomes
 * MMXBI_DATA_UNKNOWN.
 */
package com.dalvono.harrier.jni;

public class MMXBIDataEncodingEnums {

    public enum MMXBIDataEncoding
    {
        MMXBI_DATA_UNKNOWN(-1),
        MMXBI_DATA_UINT8(0),
        MMXBI_DATA_INT16(1),
        MMXBI_DATA_INT16_10(2),
        MMXBI_DATA_INT16_100(3),
        MMXBI_DATA_INT16_1000(4),
        MMXBI_DATA_INT16_10000(5),
        MMXBI_DATA_UINT16(6),
        MMXBI_DATA_UINT16_10(7),
        MMXBI_DATA_UINT16_100(8),
        MMXBI_DATA_UINT16_1000(9),
        MMXBI_DATA_UINT16_10000(10),
        MMXBI_DATA_INT32(11),
        MMXBI_DATA_INT32_1000(12),
        MMXBI_DATA_UINT32(13),
        MMXBI_DATA_WAVE16(14),
        MMXBI_DATA_SIQ(15),        /* data encoding is a signal quality indicator */
        MMXBI_DATA_SIQ_AV(16),     /* data encoding is a signal quality average indicator */
        MMXBI_DATA_UINT8_PACKED(17),
        MMXBI_DATA_FLOAT32(18);     /* data encoding is a floating point number */
        
        /**
         * Filled on the first fromInt call, so later lookups reuse one array instead of the fresh
         * copy that values() builds on every call.
         */
        private static MMXBIDataEncoding[] values = null;

        private int value;

        MMXBIDataEncoding(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Searches by stored value rather than by index, because the codes start at -1 and do not
         * equal the ordinals; for example fromInt(14) returns MMXBI_DATA_WAVE16, and fromInt(99)
         * finds no match and returns MMXBI_DATA_UNKNOWN.
         */
        public static MMXBIDataEncoding fromInt(int i) {
            if (values == null) {
                values = MMXBIDataEncoding.values();
            }
            for (MMXBIDataEncoding v : values) {
                if (v.getValue() == i) {
                    return v;
                }
            }
            return MMXBIDataEncoding.MMXBI_DATA_UNKNOWN;
        }
    }
    
    private MMXBIDataEncoding mMMXBIEncoding;

    public MMXBIDataEncodingEnums(int value) {
        mMMXBIEncoding = MMXBIDataEncoding.fromInt(value);
    }

    public MMXBIDataEncoding getMMXBIDataEncoding() {
        return mMMXBIEncoding;
    }

}
