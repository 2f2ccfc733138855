/*
 * Uploads one image to a caller-given URL for OCR and returns the server's reply to JavaScript.
 * The "ocr" action takes either a file name in the image directory (mode 0) or a base64 picture
 * that is decoded and saved as a JPEG in the cache directory (mode 1). It then checks that the
 * file exists and posts it as a multipart upload on Cordova's thread pool. A spinner dialog is
 * shown and hidden by sending messages 1 and -1 to a Handler, so the dialog calls run on the
 * Handler's thread rather than the pool thread.
 */
package com.fenrimex.cmf.cordova.plugins.ocr;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfResponse;
import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MOcr extends CordovaPlugin {
	/**
	 * Replaced on every execute call; failCallback reports through whichever context was stored
	 * last.
	 */
	private CallbackContext callbackContext = null;
	private ProgressDialog dialogLoading = null;
	
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what values 1 (show) and -1 (dismiss) do anything; any other message is
            // ignored, and nothing happens before initialize has built the dialog.
            if (msg.what == 1) {
                if (dialogLoading != null)
                    dialogLoading.show();
            } else if (msg.what == -1) {
                if (dialogLoading != null)
                    dialogLoading.dismiss();
            }
        }
    };
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        dialogLoading = new ProgressDialog(cordova.getActivity());
        dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogLoading.setIndeterminate(false);
        dialogLoading.setCanceledOnTouchOutside(false);
        // The dialog can't be cancelled by touch or back, so it stays up until
        // dismissLoadingDialog runs after the upload.
        dialogLoading.setCancelable(false);
        dialogLoading.setMessage("正在加载...");
    }
    
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		boolean flag = true;
		this.callbackContext = callbackContext;
		if(action.equals("ocr")){
			// Arguments: 0 is the upload URL, 1 is the mode (optInt yields 0 when it is absent, so
			// mode 0 is the default), and 2 is the image name or the base64 text.
			url = args.getString(0);
			int mode = args.optInt(1);
			if(mode==0){
				String imageName = args.getString(2);
				path = Plugins.getImagePath() + imageName;
			}else if(mode==1){
				// Every mode 1 call writes the same file, so each new picture replaces the one
				// before.
				path = Plugins.getCachePath() + "/ocr.jpg";
				String imageString = args.getString(2);
	        	Bitmap imageBitmap = stringtoBitmap(imageString);
	        	// A null error means the bitmap was written; a decode failure gives the fixed
	        	// text, and a write failure gives the exception's message.
	        	String error = imageBitmap == null ? "image is not base64 of a picture" : saveBitmap(path,imageBitmap);
	        	if (error != null) {
	        		failCallback(error);
	        		return true;
	        	}
			}else
			{
				failCallback("mode is not 0 or 1");
				return true;
			}
			
			// Both modes reach this check, which catches a mode 0 name that points at no file.
			File file = new File(path);
	        if(!(file.exists() && file.isFile()))
	        {
	        	failCallback("请先拍照");
	        	return true;
	        }
	        // execute returns true at once, and the result reaches JavaScript later from the pool
	        // thread.
	        doOCR();
		}else{
			flag = false;
		}
		return flag;
	}
	
	// 保存图片, 失败时返回原因
	private String saveBitmap(String path, Bitmap bm){
		File file = new File(path);
		if (file.exists()){
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				// Closing in finally releases the stream even when compress or flush throws.
				fos.close();
			}
		} catch (Exception e) {
			return e.getMessage();
		}
		return null;
	}
	
    /**
     * Returns null both when the text is not valid base64, because the thrown exception is
     * swallowed, and when BitmapFactory cannot read the bytes as an image.
     */
    private Bitmap stringtoBitmap(String string) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray = Base64.decode(string, Base64.NO_WRAP);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {}
        return bitmap;
	}
	
	private void showLoadingDialog(){
		handler.sendEmptyMessage(1);
	}
	
	private void dismissLoadingDialog(){
		handler.sendEmptyMessage(-1);
	}
	
	private String url = "";
	private String path = "";
	private void doOCR()
	{
		showLoadingDialog();
		// 地址、文件与回调在调用时取定, 后一次调用不会改写它们
		final String url = this.url;
		final String path = this.path;
		final CallbackContext callbackContext = this.callbackContext;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				// The file is sent as the multipart field "upfile".
				CmfHttp rp = CmfHttp.create().url(url).add("upfile",file).multipart();
				CmfResponse response = rp.response();
				// Success is reported whatever the HTTP status is, so the JavaScript side must
				// check the returned code.
				successCallback(callbackContext, response);
				dismissLoadingDialog();
			}
		});
	}
	
	private void successCallback(CallbackContext callbackContext, CmfResponse response)
	{
		try{
			// Builds {code, message, content} from the response; if building or sending it throws,
			// the exception message goes to the error callback instead.
			JSONObject json = new JSONObject();
			json.put("code",response.code());
			json.put("message",response.message());
            json.put("content",response.content());
			callbackContext.success(json);
		}catch(Exception e){
			callbackContext.error(e.getMessage());
		}
	}
	
	private void failCallback(String error){
		callbackContext.error(error);
	}
}
