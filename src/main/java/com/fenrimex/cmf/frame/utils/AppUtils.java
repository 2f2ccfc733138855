package com.fenrimex.cmf.frame.utils;

import android.os.Build;

/**
 * App工具类
 */
public class AppUtils {

    /**
     * Android 2.2 (Froyo) or above.
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
