package com.dalvono.harrier.jni.adapter;

/**
 * <b><u>IMXAdapter Interface</u></b><br><br>
 * All possible interface to Anroid APK
 */
public interface IMXAdapter
{
    /**
     * <b>Interface function: data transmission</b><br>
     * Request to write data to Android APK<br>
     * This function will be called by native app<br><br>
     *
     * @param timeout : Timeout in milli seconds
     * @param data : data to be transfered
     *      <dl>
     *          <dt><b>1st Parameter:</b></dt>
     *          <dd>timeout - Timeout in milli seconds</dd>
     *          <dt><b>2nd Parameter:</b></dt>
     *          <dd>data - data byte array to be transfered</dd>
     *          <dt><b>Return value:</b></dt>
     *          <dd>TRUE - Write successful</dd>
     *          <dd>FALSE - Write failed</dd>
     *      </dl>
     */
    boolean write(int timeout, byte[] data);

    /**
     * <b>Interface function: notification from native app on changing the baud rate</b><br> 
     * @param baudRate : Set this for changing the baud rate
     *      <dl>
     *          <dt><b>1st Parameter:</b></dt>
     *          <dd>baudRate - new baud rate to set</dd>
     *      </dl>
     */
    void setUsbSerialDriverBaudrate(int baudRate);
}
