/*
 * Stand-in for the usb-serial library's prober, which finds a driver for a USB device. It answers
 * with a stand-in driver for any device the UsbManager lists.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

    /**
     * @return a driver for the device, or null when the manager does not list the device
     */
    public static UsbSerialDriver acquire(UsbManager usbManager, UsbDevice usbDevice) {
        if (usbManager.getDeviceList().containsValue(usbDevice)) {
            return new UsbSerialDriver(usbDevice);
        }
        return null;
    }
}
