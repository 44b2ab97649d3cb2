/*
 * Holds one parameter's label and three flags for the PARAM_PROPERTIES table, built through
 * createProperties; every field is set once in the constructor and only read through the getters
 * afterwards.
 */
package com.dalvono.merlin.library.constant;

/**
 * This class is to build structure to hold parameter related properties
 * <br/>
 * please see {@link ParameterConst#PARAM_PROPERTIES}
 */
public class ParameterProperties {
    private String label;
    private boolean shouldPlot;
    private boolean shouldSaveToFile;
    private boolean isWellParam;

    public ParameterProperties(String label, boolean shouldPlot, boolean shouldSaveToFile, boolean isWellParam) {
        this.label = label;
        this.shouldPlot = shouldPlot;
        this.shouldSaveToFile = shouldSaveToFile;
        this.isWellParam = isWellParam;
    }

    public String getLabel() {
        return label;
    }

    public boolean shouldPlot() {
        return shouldPlot;
    }

    public boolean shouldSaveToFile() {
        return shouldSaveToFile;
    }

    public boolean isWellParam() {
        return isWellParam;
    }

    /**
     * Equivalent to calling the constructor, with the arguments in the same order.
     */
    public static ParameterProperties createProperties(String label, boolean shouldPlot, boolean shouldSaveToFile, boolean isWellParam) {
        return new ParameterProperties(label, shouldPlot, shouldSaveToFile, isWellParam);
    }
}
