package com.dalvono.merlin.library.opengl;

import com.dalvono.merlin.library.constant.ParameterConst.CommonExceptions;

import java.nio.ByteBuffer;

/**
 * Represents parameter data
 */
public final class Parameter {
    public float value;
    public float confidence;
    public short exception;

    /**
     * Constructor of Parameter
     *
     * @param value parameter value
     * @param confidence confidence value
     * @param exception exception flag
     */
    public Parameter(float value, float confidence, short exception) {
        this.value = value;
        this.confidence = confidence;
        this.exception = exception;
    }

    /**
     * Checks if parameter's data is valid.
     *
     * @return whether it is valid or not
     */
    public boolean isValid() {
        // Bit 0x4 set marks the data invalid. Other bits do not matter here.
        return (exception & CommonExceptions.INVALID) != CommonExceptions.INVALID;
    }

    /**
     * Gets byte array of value, confidence and exception
     *
     * @return byte array
     */
    public byte[] getBytes() {
        // 10 bytes: float 4 + float 4 + short 2, in ByteBuffer's default big-endian order.
        final ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.putFloat(value);
        buffer.putFloat(confidence);
        buffer.putShort(exception);
        return buffer.array();
    }
}
