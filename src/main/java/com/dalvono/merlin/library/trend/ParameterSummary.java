/*
 * Holds one parameter's summary of a session: its type plus its minimum, maximum, average and last
 * value. The values are kept as ready-made strings, set once in the constructor and read through
 * getters.
 */
package com.dalvono.merlin.library.trend;

public class ParameterSummary {
    private int paramType;
    private String min;
    private String max;
    private String avg;
    private String last;

    public ParameterSummary(int paramType, String min, String max, String avg, String last) {
        this.paramType = paramType;
        this.min = min;
        this.max = max;
        this.avg = avg;
        this.last = last;
    }

    public int getParamType() {
        return paramType;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    public String getAvg() {
        return avg;
    }

    public String getLast() {
        return last;
    }

}
