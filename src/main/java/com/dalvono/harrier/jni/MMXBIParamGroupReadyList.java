/*
 * Holds the parameter groups reported ready and converts each raw integer code to an
 * MMXBIParamGrpEnums at construction; codes with no constant become MMXBI_PARAM_GRP_NONE.
 */
package com.dalvono.harrier.jni;

public class MMXBIParamGroupReadyList {
    
    private int mNumReadyParamGroup;
    
    private MMXBIParamGrp.MMXBIParamGrpEnums[] mParamGroup;

    /**
     * Reads only the first numReadyParamGroup entries of paramGroup; an array shorter than that
     * throws ArrayIndexOutOfBoundsException, and a negative count throws
     * NegativeArraySizeException.
     */
    public MMXBIParamGroupReadyList(int numReadyParamGroup, int[] paramGroup) {
        mNumReadyParamGroup = numReadyParamGroup;
        mParamGroup = new MMXBIParamGrp.MMXBIParamGrpEnums[numReadyParamGroup];
        for (int i = 0; i < numReadyParamGroup; i++) {
            mParamGroup[i] = MMXBIParamGrp.MMXBIParamGrpEnums.fromInt(paramGroup[i]);
        }
       
    }
    
    public int getNumReadyParamGroup() {
        return mNumReadyParamGroup;
    }
    
    /**
     * Returns the internal array itself, so any writes the caller makes to it change this list.
     */
    public MMXBIParamGrp.MMXBIParamGrpEnums[] getReadyParamGroup() {
        return mParamGroup;
    }
    
    public MMXBIParamGrp.MMXBIParamGrpEnums getMMXBIParamGrp(int i) {
        if (i < 0 || i >= mParamGroup.length) {
            return MMXBIParamGrp.MMXBIParamGrpEnums.MMXBI_PARAM_GRP_NONE;
        }
        
         return mParamGroup[i];
    }
    
    public boolean isReady() {
        if (mNumReadyParamGroup > 0)
            return true;
        return false;
    }
}
