/*
 * Serves two web-layer actions: saving a string under a key and reading back the string stored for
 * a key.
 */
package com.fenrimex.cmf.cordova.plugins.data;

import android.content.SharedPreferences;

import com.fenrimex.cmf.libraries.SharedPreferencesUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plugin that keeps string pairs in the preferences obtained for PREFERENCES_NAME; saving and
 * reading both use those same preferences.
 */
public class MSharedPreferences extends CordovaPlugin {

    private String PREFERENCES_NAME = "planbookSharedPreferences";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // The preferences are fetched again on every call, before the action is checked.
        SharedPreferences sp = SharedPreferencesUtils
                .createSharedPreferences(PREFERENCES_NAME);

        if("saveSharedPreferences".equals(action)){
            String key = args.getString(0);
            String value = args.getString(1);

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            // commit writes synchronously, so the value is stored before success reaches the
            // caller.
            editor.commit();

            callbackContext.success();
        }else if("readSharedPreferences".equals(action)){
            String key = args.getString(0);
            // A missing key returns the empty string, the same as a stored empty value.
            String value = sp.getString(key, "");

            callbackContext.success(value);
        }

        // Any other action still returns true and sends no callback.
        return true;
    }
}
