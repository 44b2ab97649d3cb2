/*
 * Groups a session's serial number, id and duration with its per-parameter summaries, and looks up
 * the averages of two parameter types from that list.
 */
package com.dalvono.merlin.library.trend;

import com.dalvono.merlin.library.constant.ParameterConst;

import java.util.ArrayList;

public class SessionSummary {
    private long serialNumber;
    private int sessionId;
    private int duration;
    private ArrayList<ParameterSummary> paramSummaryList;

    public SessionSummary(long serialNumber, int sessionId,
                          int duration, ArrayList<ParameterSummary> paramSummaryList) {
        this.serialNumber = serialNumber;
        this.sessionId = sessionId;
        this.duration = duration;
        this.paramSummaryList = paramSummaryList;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<ParameterSummary> getParamSummaryList() {
        return paramSummaryList;
    }

    /**
     * Scans the list for the first PARAM_SPO2 entry and returns its average string, or null when
     * the list holds none. getPulseRateAvg does the same for PARAM_PR.
     */
    public String getSpO2Avg() {
        String avg = null;
        for (ParameterSummary ps : paramSummaryList) {
            if (ps.getParamType() == ParameterConst.PARAM_SPO2) {
                avg = ps.getAvg();
                break;
            }
        }

        return avg;
    }

    public String getPulseRateAvg() {
        String avg = null;
        for (ParameterSummary ps : paramSummaryList) {
            if (ps.getParamType() == ParameterConst.PARAM_PR) {
                avg = ps.getAvg();
                break;
            }
        }

        return avg;
    }
}
