/*
 * Opens named preferences through the BaseApp instance in private mode, so callers need no Context
 * of their own.
 */
package com.fenrimex.cmf.libraries;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrimex.cmf.frame.BaseApp;

/**
 * SharedPreferences工具类
 */
public class SharedPreferencesUtils {

    /**
     * The application's private preferences of that name.
     */
    public static SharedPreferences createSharedPreferences(String name) {
        return BaseApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
