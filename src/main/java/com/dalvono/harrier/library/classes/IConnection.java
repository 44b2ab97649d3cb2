package com.dalvono.harrier.library.classes;

import java.io.IOException;

/**
 * Transport contract used by a protocol. A connection delivers received bytes to its
 * NewDataListener. start() looks for a paired device, and start(IProtocol) hands the connection to
 * the protocol. open() returns its error instead of throwing it. A true result from write() means
 * only that the write began, not that it arrived. In the BLE implementation, onDescriptorWrite
 * marks the point from which write() can succeed.
 */
public interface IConnection
{

    /**
    * Register the App
    * @param listener - the {@link NewDataListener}
    */
    void setNewDataListener(NewDataListener listener);

    /**
     * Sets the baudrate.
     * @param baudRate
     */
    void setBaudRate(int baudRate);

    /**
     * Request permission to connect to the device.
     */
    void requestDevicePermission();

    /**
     * Is permission granted.
     */
    boolean deviceHasPermission();

    /**
     * Open the connection
     */
    IOException open();

    /**
     * Start searching for paired devices
     */
    void start();

    /**
     * Starts the connection using the given protocol.
     */
    void start(IProtocol protocol);

    /**
     * Perform a write
     * @param data - the data to write
     * @param length - length of data to write
     * @return - true if the write was initiated
     */
    boolean write(byte[] data, int length);

    /**
     * Returns if the adapter is enabled or not.
     * @return true if enabled, false if disabled
     */
    boolean isEnabled();

    /**
     * Has a connected device
     */
    boolean hasDevice();

    /**
     * Has a paired device
     */
    boolean hasPairedDevice();

    /**
     * Is running or pending
     */
    boolean isRunningOrPending();

    /**
     * Returns the sampling interval.
     * @return the sampling interval
     */
    int getSamplingInterval();

    /**
     * Stops the search for a paired device.
     */
    void stop();

    /**
     * Returns the serial number
     */
    long getSerialNumber();

    /**
     * Unregister the intent filter
     */
    void unregisterIntentFilter();

    /**
     * Close the connection
     */
    void close();

    /**
     * Listener interface for events from the connection
     */
    interface NewDataListener {

        /**
         * The len of bytes have been read to the buffer
         *
         * @param buffer the buffer
         */
        void onNewData(byte[] buffer);

        /**
         * A timeout has occurred while reading from the connection
         * @param e
         */
        void onTimeOut(Exception e);

        /**
         * A run time error has occurred within the thread
         * @param e
         */
        void onRunError(Exception e);

        /**
         * Triggered once the characteristic descriptor has been written
         */
        void onDescriptorWrite();
    }
}
