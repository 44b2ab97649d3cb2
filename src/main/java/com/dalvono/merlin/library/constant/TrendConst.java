/*
 * Holds trend-related constants and a colour table keyed by parameter code.
 */
package com.dalvono.merlin.library.constant;

import android.graphics.Color;
import android.util.SparseIntArray;

/**
 * Contains global values for trends.
 */
public class TrendConst {
    public static final int REFRESH_RATE = 2;
    public static final int MILLISECOND = 1000;

    public static final int DOT_RADIUS = 6;

    public static final int STATUS_CANCEL = 0;
    public static final int STATUS_READY = 1;


    public static final float SCALE_WIDTH_PERCENT_TO_SW = 0.107f;

    /**
     * Only SpO2, PR and RRp get colours; SparseIntArray.get(key) returns 0 for any other code
     * unless a default is passed.
     */
    public static SparseIntArray TREND_COLOR = new SparseIntArray();


    static {
        TREND_COLOR.put(ParameterConst.PARAM_SPO2, Color.parseColor("#2f80b3"));
        TREND_COLOR.put(ParameterConst.PARAM_PR, Color.parseColor("#cc7d1f"));
        TREND_COLOR.put(ParameterConst.PARAM_RRp, Color.WHITE);
    }

}
