/*
 * Handles a single "tel" action by placing a call to the number in the first argument; any other
 * action returns false.
 */
package com.fenrimex.cmf.cordova.plugins.phone;

import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MPhone extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("tel".equals(action)) {
			String telnum = args.getString(0);
			// ACTION_CALL starts the call directly rather than opening the dialer, and fromParts
			// encodes the number for the tel URI.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", telnum, null));
			cordova.getActivity().startActivity(intent);
			return true;
		}
		return false;
	}
}
