package com.dalvono.harrier.jni;

/**
 * ParameterInfo is class to capture the BI wrapper parameter 
 */
@Deprecated
public class ParameterInfo {

	private String mName;
    private int mValue;
    private int mAttributes;

    /**
     * Gets name of parameter
     *
     * @return String variable of a parameter name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets value for corresponding parameter
     *
     * @return Integer value for corresponding parameter
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Gets attributes of parameter
     *
     * @return Integer variable of a parameter attributes
     */
    public int getAttributes() {
        return mAttributes;
    }

    /**
     * Creates a ParameterInfo with the given name, value and attributes
     */
    public ParameterInfo(String name, int value, int attributes) {
        // Fields are assigned only here and have no setters, so an instance keeps the name, value
        // and attributes it was built with; the name is stored as given.
        mName = name;
        mValue = value;
        mAttributes = attributes;
    }
}
