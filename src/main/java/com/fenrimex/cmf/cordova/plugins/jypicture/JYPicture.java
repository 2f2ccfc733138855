/*
 * A Cordova plugin that, on a takePicture action, parses the JSON argument into a JYPictureObj and
 * starts JYCameraActivity for a result. The callback and the parsed request live in public static
 * fields, and each execute call replaces both. When the activity returns with request code 0, an
 * OK result reports success and any other result reports an error with an empty message.
 */
package com.fenrimex.cmf.cordova.plugins.jypicture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class JYPicture extends CordovaPlugin {

	public static CallbackContext callback= null;
	public static JYPictureObj jyPictureObj = null;
	private Gson gson;
	private ProgressDialog dialogLoading=null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		gson = new Gson();
		
		this.dialogLoading = new ProgressDialog(cordova.getActivity());
		dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置风格为圆形进度条
		dialogLoading.setIndeterminate(false);//设置进度条是否为不明确
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogLoading.setCancelable(false);
		dialogLoading.setMessage("正在处理");
	}
	
	@Override
	public boolean execute(String action, CordovaArgs args,
							CallbackContext callbackContext) throws JSONException {
		callback = callbackContext;
		// It is cleared first so an unparseable argument or another action leaves no earlier
		// request in place.
		jyPictureObj = null;
		
		if("takePicture".equals(action)){
			String arg = args.optString(0);
			try{
				// If Gson throws, the error callback fires and the camera is not started.
				jyPictureObj = gson.fromJson(arg, JYPictureObj.class);
			}catch(Exception e){
				jyPictureObj = null;
				callback.error("data error");
				return true;
			}
			takePicture();
		}
		
		return true;
	}
	
	private void takePicture() {		
		Intent intent = new Intent(cordova.getActivity(), JYCameraActivity.class);
		// Request code 0 is the value onActivityResult matches to this launch.
		cordova.startActivityForResult(this, intent, 0);		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 0){
			if(resultCode == Activity.RESULT_OK){				
				callback.success();
			}else{
				callback.error("");
			}
		}
	}
}
