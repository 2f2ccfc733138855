/*
 * Cordova plugin with one action, getEnvironment, which sends the shared Plugins.environment value
 * to the JavaScript success callback; any other action returns false, so Cordova treats it as
 * unknown.
 */
package com.fenrimex.cmf.cordova.plugins.app;

import com.fenrimex.cmf.plugins.Plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AppData extends CordovaPlugin {

	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

		boolean result = false;

		if ("getEnvironment".equals(action)) { // 获取运行环境
			callbackContext.success(Plugins.environment);
			result = true;
		}

		return result;
	}

}
