package com.dalvono.merlin.library.utility;

public class IOUtil {
    /**
     * Linearly maps a value from the input range to the output range, without clamping.
     *
     * @param distance a distance, or a value to scale, without bracketing
     * @param minClamp lower bound of the input range
     * @param maxClamp upper bound of the input range
     * @param outputMin lower bound of the output range
     * @param outputMax upper bound of the output range
     * @return distance mapped to the output range
     */
    public static float scaleFloat(float distance, float minClamp, float maxClamp, float outputMin, float outputMax) {
        return scaleFloat(distance, minClamp, maxClamp, outputMin, outputMax, false);
    }

    /**
     * Linearly maps a value from the input range to the output range.
     * @param distance a distance, or a value to scale, without bracketing
     * @param minClamp lower bracket to clamp distance within
     * @param maxClamp upper bracket to clamp distance within
     * @param outputMin lower bound of the output range
     * @param outputMax upper bound of the output range
     * @param clamp set to true to range limit distance
     * @return distance within desired output bracket
     */
    public static float scaleFloat(float distance, float minClamp, float maxClamp, float outputMin, float outputMax, boolean clamp) {
        // Clamps into the input range, then maps with the unclamped formula.
        if(clamp) {
            distance = clampFloat(distance, minClamp, maxClamp);
            return scaleFloat(distance, minClamp, maxClamp, outputMin, outputMax, false);
        } else {
            // Infinities and NaN both fail isFinite and are returned unchanged.
            if(isFinite(distance)) { // do not modify infinity
                // Maps 5 from [0, 10] onto [100, 200] as 150. Values outside the input range
                // extrapolate, and equal minClamp and maxClamp divide by zero.
                distance = outputMin + (outputMax - outputMin) * (distance - minClamp) / (maxClamp - minClamp);
            }
            return distance;
        }
    }

    /**
     * Returns true if the value is finite (NaN is not).
     *
     * @param v value being tested for
     */
    public static boolean isFinite(float v) {
        // Any comparison with NaN is false, so NaN is not finite.
        return Math.abs(v) <= Float.MAX_VALUE;
    }

    /**
     * Clamps property value to specified range brackets
     *
     * @param distance a distance, or a value to scale, without bracketing
     * @param min range minimum to place distance within
     * @param max range maximum to place distance within
     */
    public static float clampFloat(float distance, float min, float max) {
        // A NaN distance passes through as NaN. If min is greater than max, any distance not below
        // min returns max.
        if (distance < min) {
            distance = min;
        } else {
            distance = Math.min(distance, max);
        }
        return distance;
    }
}
