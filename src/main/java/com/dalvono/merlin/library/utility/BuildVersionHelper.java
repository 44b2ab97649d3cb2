package com.dalvono.merlin.library.utility;

import android.os.Build;

/**
 * Checks of the platform version the app runs on.
 */
public class BuildVersionHelper {

    /**
     * @return true on Android 4.3 (API 18) and later
     */
    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return true on Android 6.0 (API 23) and later
     */
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
