/*
 * Turns an integer data-status code into an MMXBIDataStatus constant at construction and keeps it
 * for getMMXBIDataStatus.
 */
package com.dalvono.harrier.jni;

public class MMXBIDataStatusEnums {

    public enum MMXBIDataStatus
    {
        MMXBI_DATA_AVAILABLE(0),
        MMXBI_DATA_NOT_SUPPORTED(1),
        MMXBI_DATA_NOT_AVAILABLE(2);
        
        private static MMXBIDataStatus[] values = null;

        private int value;

        MMXBIDataStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
        
        /**
         * Matches on stored value; a code with no match, such as 5 or -1, yields
         * MMXBI_DATA_AVAILABLE, the same result as code 0.
         */
        public static MMXBIDataStatus fromInt(int i) {
            if (values == null) {
                values = MMXBIDataStatus.values();
            }
            for (MMXBIDataStatus v : values) {
                if (v.getValue() == i) {
                    return v;
                }
            }
            return MMXBIDataStatus.MMXBI_DATA_AVAILABLE;
        }
    }
    
    private MMXBIDataStatus mMMXBIDataStatus;

    public MMXBIDataStatusEnums(int value) {
        mMMXBIDataStatus = MMXBIDataStatus.fromInt(value);
    }

    public MMXBIDataStatus getMMXBIDataStatus() {
        return mMMXBIDataStatus;
    }

}
