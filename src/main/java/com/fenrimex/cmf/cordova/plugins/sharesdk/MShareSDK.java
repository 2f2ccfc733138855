/*
 * Exposes the six-argument share dialog to JavaScript as a Cordova plugin. initialize sets up
 * ShareSDK with the host activity, and the "sharesdk" action reads five positional strings and
 * opens the dialog.
 */
package com.fenrimex.cmf.cordova.plugins.sharesdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 分享插件，调起一键分享界面
 * 
 * 
 * */

public class MShareSDK extends CordovaPlugin {

	/**
	 * Set in initialize and read by execute for the activity, so initialize must run before any
	 * action.
	 */
	private CordovaInterface cordova = null;

	@Override
	public void initialize(CordovaInterface cordova,CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		this.cordova = cordova;
		LibShareSDK.initShareSDK(cordova.getActivity());
	}
	
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
			
			boolean flg = false;
			// Any other action returns false; in neither case is callbackContext answered.
			if ("sharesdk".equals(action)) {
					// JSONArray.getString throws JSONException for a missing index, so fewer than
					// five arguments fail before the dialog opens.
					String messageUrl = args.getString(0);
					String otherUrl = args.getString(1);
					String title = args.getString(2);
					String message = args.getString(3);
					String content = args.getString(4);
					
					System.out.println("messageUrl:"+messageUrl);
					System.out.println("otherUrl:"+otherUrl);
					System.out.println("title:"+title);
					System.out.println("message:"+message);
					System.out.println("content:"+content);
					
					// The argument order matches the overload's parameters: messageUrl, otherUrl,
					// title, message, content.
					LibShareSDK.showOnekeyShare(cordova.getActivity(),messageUrl,otherUrl,title,message,content);
					
					flg = true;
		    }

		return flg;
			
	}
	
}
