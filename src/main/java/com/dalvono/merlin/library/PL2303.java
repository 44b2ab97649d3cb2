package com.dalvono.merlin.library;

/**
 * Helpers for the serial line of the wired sensor.
 */
public class PL2303 {

    /**
     * Formats bytes as two-digit upper-case hex values separated by single spaces, for log lines.
     * For example {2, 0, 0x1d} reads "02 00 1D".
     *
     * @param data the bytes
     * @param from index of the first byte
     * @param to index after the last byte (exclusive)
     * @return the hex string, empty when from is not below to
     */
    public static String byteLineToHexString(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (i > from) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
