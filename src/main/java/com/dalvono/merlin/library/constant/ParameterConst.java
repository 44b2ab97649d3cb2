/*
 * Defines integer codes for measured parameters and static lookup tables keyed by them: display
 * labels, minimum and maximum values, per-parameter properties and sets of tick values. The static
 * block fills the tables in order, and it builds each tick set by stepping from a parameter's
 * minimum up to its maximum, so the min and max entries must exist before the tick loops read
 * them. buildFileName joins a patient id with a label from the same table, and CommonExceptions
 * holds a separate set of short codes.
 */
package com.dalvono.merlin.library.constant;

import android.util.Pair;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Constants for parameters.<br/>
 * All functions and methods are to be used statically.<br/>
 * Note: When adding new parameters,
 * some maps and methods have to be updated with mapping information for 'param to min/max/ticks/...'.
 */
public class ParameterConst {
    public static final int PARAM_UNKNOWN = 0;
    /**
     * The parameter codes are distinct powers of two (1, 2, 4, 8, 16), so each occupies its own
     * bit; PARAM_FIRST and PARAM_LAST alias the lowest and highest of them.
     */
    public static final int PARAM_FIRST = 1;
    public static final int PARAM_SPO2 = PARAM_FIRST;
    public static final int PARAM_PR = 2;
    public static final int PARAM_PI = 4;
    public static final int PARAM_PVI = 8;
    public static final int PARAM_RRp = 16;
    public static final int PARAM_LAST = PARAM_RRp;

    /**
     * The tables are SparseArrays keyed by the codes above; get() on a code with no entry returns
     * null, as for 3, which lies between two codes.
     */
    public static SparseArray<String> PARAM_TO_LABEL = new SparseArray<>();
    public static SparseArray<Float> PARAM_TO_MIN = new SparseArray<>();
    public static SparseArray<Float> PARAM_TO_MAX = new SparseArray<>();
    /**
     * For each parameter, maps a pair of ints to an ordered set of tick values; android.util.Pair
     * compares both elements in equals and hashCode, so a lookup needs a Pair equal to one of the
     * keys put below.
     */
    public static SparseArray<HashMap<Pair<Integer, Integer>, LinkedHashSet<Integer>>> PARAM_TICKS = new SparseArray<>();
    public static SparseArray<ParameterProperties> PARAM_PROPERTIES = new SparseArray<>();

    static {
        PARAM_TO_LABEL.put(PARAM_UNKNOWN, "");
        PARAM_TO_LABEL.put(ParameterConst.PARAM_SPO2, "SpO2");
        PARAM_TO_LABEL.put(ParameterConst.PARAM_PR, "PulseRate");
        PARAM_TO_LABEL.put(ParameterConst.PARAM_PI, "PerfusionIndex");
        PARAM_TO_LABEL.put(ParameterConst.PARAM_PVI, "PlethVariabilityIndex");
        PARAM_TO_LABEL.put(ParameterConst.PARAM_RRp, "RespirationRate");

        // RRp is the only parameter whose minimum is above zero, which shifts its tick values off
        // round numbers.
        PARAM_TO_MIN.put(ParameterConst.PARAM_SPO2, 0f);
        PARAM_TO_MAX.put(ParameterConst.PARAM_SPO2, 100f);
        PARAM_TO_MIN.put(ParameterConst.PARAM_PR, 0f);
        PARAM_TO_MAX.put(ParameterConst.PARAM_PR, 240f);
        PARAM_TO_MIN.put(ParameterConst.PARAM_PI, 0f);
        PARAM_TO_MAX.put(ParameterConst.PARAM_PI, 20f);
        PARAM_TO_MIN.put(ParameterConst.PARAM_PVI, 0f);
        PARAM_TO_MAX.put(ParameterConst.PARAM_PVI, 100f);
        PARAM_TO_MIN.put(ParameterConst.PARAM_RRp, 4f);
        PARAM_TO_MAX.put(ParameterConst.PARAM_RRp, 70f);

        // The arguments are label, shouldPlot, shouldSaveToFile and isWellParam; PI and PVI are
        // the only codes marked as well parameters, and they are not plotted.
        PARAM_PROPERTIES.put(PARAM_UNKNOWN, ParameterProperties.createProperties("", false, false, false));
        PARAM_PROPERTIES.put(ParameterConst.PARAM_SPO2, ParameterProperties.createProperties("SpO2 %", true, true, false));
        PARAM_PROPERTIES.put(ParameterConst.PARAM_PR, ParameterProperties.createProperties("PR bpm", true, true, false));
        PARAM_PROPERTIES.put(ParameterConst.PARAM_PI, ParameterProperties.createProperties("PI", false, true, true));
        PARAM_PROPERTIES.put(ParameterConst.PARAM_PVI, ParameterProperties.createProperties("PVI", false, true, true));
        PARAM_PROPERTIES.put(ParameterConst.PARAM_RRp, ParameterProperties.createProperties("RRp rpm", true, true, false));

        // Each tick set steps from the min, cast to int, up to and including the max; the four
        // SpO2 sets use steps 20, 10, 5 and 1, and step 20 gives 0, 20, 40, 60, 80, 100.
        PARAM_TICKS.put(ParameterConst.PARAM_SPO2, new HashMap<Pair<Integer, Integer>, LinkedHashSet<Integer>>());
        LinkedHashSet<Integer> spo2Ticks1 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_SPO2).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_SPO2).intValue(); j += 20) {
            spo2Ticks1.add(j);
        }
        // The pair keys chain so that each lower bound equals the next key's upper bound: (50,
        // MAX_VALUE), (30, 50), (15, 30), (0, 15), with the coarser step under the larger pair.
        PARAM_TICKS.get(ParameterConst.PARAM_SPO2).put(new Pair<>(50, Integer.MAX_VALUE), spo2Ticks1);
        LinkedHashSet<Integer> spo2Ticks2 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_SPO2).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_SPO2).intValue(); j += 10) {
            spo2Ticks2.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_SPO2).put(new Pair<>(30, 50), spo2Ticks2);
        LinkedHashSet<Integer> spo2Ticks3 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_SPO2).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_SPO2).intValue(); j += 5) {
            spo2Ticks3.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_SPO2).put(new Pair<>(15, 30), spo2Ticks3);
        LinkedHashSet<Integer> spo2Ticks4 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_SPO2).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_SPO2).intValue(); j += 1) {
            spo2Ticks4.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_SPO2).put(new Pair<>(0, 15), spo2Ticks4);


        PARAM_TICKS.put(ParameterConst.PARAM_PR, new HashMap<Pair<Integer, Integer>, LinkedHashSet<Integer>>());
        LinkedHashSet<Integer> prTicks1 = new LinkedHashSet<>();
        // Pulse rate uses steps 40, 20, 10, 5 and 1 over 0 to 240; step 40 gives seven values, 0
        // through 240.
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_PR).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_PR).intValue(); j += 40) {
            prTicks1.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_PR).put(new Pair<>(120, Integer.MAX_VALUE), prTicks1);
        LinkedHashSet<Integer> prTicks2 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_PR).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_PR).intValue(); j += 20) {
            prTicks2.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_PR).put(new Pair<>(50, 120), prTicks2);
        LinkedHashSet<Integer> prTicks3 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_PR).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_PR).intValue(); j += 10) {
            prTicks3.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_PR).put(new Pair<>(30, 50), prTicks3);
        LinkedHashSet<Integer> prTicks4 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_PR).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_PR).intValue(); j += 5) {
            prTicks4.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_PR).put(new Pair<>(15, 30), prTicks4);
        LinkedHashSet<Integer> prTicks5 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_PR).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_PR).intValue(); j += 1) {
            prTicks5.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_PR).put(new Pair<>(0, 15), prTicks5);


        PARAM_TICKS.put(ParameterConst.PARAM_RRp, new HashMap<Pair<Integer, Integer>, LinkedHashSet<Integer>>());
        LinkedHashSet<Integer> RRTicks1 = new LinkedHashSet<>();
        // Starting at the minimum of 4 offsets the RRp ticks: step 30 gives 4, 34, 64, step 10
        // gives 4 through 64, and step 5 gives 4, 9, ... 69, so none of these three reaches 70.
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_RRp).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_RRp).intValue(); j += 30) {
            RRTicks1.add(j);
        }
        // RRp keys chain the same way at 50, 20, 10 and 0.
        PARAM_TICKS.get(ParameterConst.PARAM_RRp).put(new Pair<>(50, Integer.MAX_VALUE), RRTicks1);
        LinkedHashSet<Integer> RRTicks2 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_RRp).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_RRp).intValue(); j += 10) {
            RRTicks2.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_RRp).put(new Pair<>(20, 50), RRTicks2);
        LinkedHashSet<Integer> RRTicks3 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_RRp).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_RRp).intValue(); j += 5) {
            RRTicks3.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_RRp).put(new Pair<>(10, 20), RRTicks3);
        LinkedHashSet<Integer> RRTicks4 = new LinkedHashSet<>();
        for (int j = PARAM_TO_MIN.get(ParameterConst.PARAM_RRp).intValue(); j <= PARAM_TO_MAX.get(ParameterConst.PARAM_RRp).intValue(); j += 1) {
            RRTicks4.add(j);
        }
        PARAM_TICKS.get(ParameterConst.PARAM_RRp).put(new Pair<>(0, 10), RRTicks4);
    }

    /**
     * Returns the patient id, an underscore and the parameter's label, so PARAM_PR with 42 gives
     * "42_PulseRate"; a code with no label entry, such as 3, returns null.
     */
    public static String buildFileName(int param, long patientId) {
        String label = PARAM_TO_LABEL.get(param);
        if (label != null)
            return patientId + "_" + label;
        return null;
    }

    /**
     * The short codes 1, 4 and 16 are distinct bits, so more than one can be carried in a single
     * value.
     */
    public static class CommonExceptions {
        /**
         * Exception indicating that the measured value(s) have low confidence.
         */
        public static final short LOW_CONFIDENCE = 1;

        /**
         * Exception indicating that the measured value(s) are invalid.
         */
        public static final short INVALID = 4;


        /**
         * Exception indicating startup.
         */
        public static final short STARTUP = 16;
    }
}
