/*
 * Static checks for whether the package manager reports USB host or Bluetooth LE support.
 */
package com.dalvono.harrier.library.classes;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalvono.merlin.library.utility.BuildVersionHelper;

public abstract class SystemFeatureHelper {

    public static boolean hasUSBHostFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    public static boolean hasBLEFeature(Context context) {
        // Returns false without asking when BuildVersionHelper.hasJellyBeanMR2 reports false.
        if (BuildVersionHelper.hasJellyBeanMR2()) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }
}
