/*
 * Stand-in for the usb-serial library's driver of a USB serial adapter. It opens no real port:
 * the bytes the app reads come from SerialInputOutputManager, which replays a file at the pace of
 * the line parameters set here, and what the app writes is only logged.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.IOException;

public class UsbSerialDriver {

    private static final String TAG = "UsbSerialDriver";

    private final UsbDevice mDevice;
    private int mBaudRate;
    private int mBitsPerByte;

    public UsbSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    public void open() throws IOException {
        Log.d(TAG, "open");
    }

    public void close() throws IOException {
        Log.d(TAG, "close");
    }

    /**
     * @param baudRate line speed, e.g. 9600
     * @param dataBits data bits per character, e.g. 8
     * @param stopBits stop bits, e.g. 1
     * @param parity parity, 0 for none
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        Log.d(TAG, "setParameters: " + baudRate + ", " + dataBits + ", " + stopBits + ", " + parity);
        mBaudRate = baudRate;
        // On the line each byte is a start bit, the data bits, a parity bit unless none, the stop bits.
        mBitsPerByte = 1 + dataBits + (parity != 0 ? 1 : 0) + stopBits;
    }

    /**
     * @return the milliseconds, rounded up, that the line takes to carry the given number of bytes
     * at the parameters last set, e.g. 67 for 64 bytes at 9600 baud, 8 data bits, 1 stop bit, no parity
     */
    public long transferMillis(int bytes) {
        return (bytes * mBitsPerByte * 1000L + mBaudRate - 1) / mBaudRate;
    }

    public void providePower(boolean on) {
        Log.d(TAG, "providePower: " + on);
    }

    /**
     * Logs the first length bytes of src as written to the port.
     *
     * @param src the bytes to write
     * @param length number of bytes to write, as the app's callers pass it
     * @return the number of bytes written, always length
     */
    public int write(byte[] src, int length) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length && i < src.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", src[i] & 0xff));
        }
        Log.d(TAG, "write (" + length + "): " + sb);
        return length;
    }
}
