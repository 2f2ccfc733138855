/*
 * Manages documents for a Cordova app, keeping them under the directory from Plugins.getDocPath.
 * Its actions report whether external storage exists, check whether a named file exists, download
 * a URL into that directory, upload a local file as a multipart request, and open a file through
 * CmfOpener. Every name the caller supplies is checked with isInDir, so that ".." or links cannot
 * reach outside the allowed directories. Only one download runs at a time; it is held in
 * downloadAsync, which the cancellable download dialog uses to stop it. The upload runs on
 * Cordova's thread pool, and its dialog is shown and hidden through runOnUiThread.
 */
package com.fenrimex.cmf.cordova.plugins.office;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfResponse;
import com.fenrimex.cmf.frame.http.async.CmfHttpAsyncCallback;
import com.fenrimex.cmf.frame.http.async.CmfHttpAsyncMode;
import com.fenrimex.cmf.frame.http.async.CmfHttpTask;
import com.fenrimex.cmf.plugins.Plugins;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;

public class MOffice extends CordovaPlugin {

	private CallbackContext mCallbackContext = null;
	/**
	 * The current download; it is checked to refuse a second one while it runs, and cancelled from
	 * the dialog.
	 */
	private CmfHttpTask downloadAsync = null;
	private CmfHttpTask uploadAsync = null;
	private ProgressDialog downloadDialog = null;
	private ProgressDialog uploadDialog = null;
	private String DIR;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		DIR = Plugins.getDocPath();
		downloadDialog = new ProgressDialog(cordova.getActivity());
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back-button cancel fires the listener below, which stops a running download.
		downloadDialog.setCancelable(true);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setMessage("正在下载...");
		downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (downloadAsync != null
						&& downloadAsync.getStatus() == AsyncTask.Status.RUNNING) {
					// Clearing the field after cancel lets the next downloadFile call start
					// without the "IN DOWNLOADING" error.
					downloadAsync.cancel();
					downloadAsync = null;
				}
			}
		});
		// This dialog has no cancel listener, so dismissing it with back only hides it while the
		// upload goes on.
		uploadDialog = new ProgressDialog(cordova.getActivity());
		uploadDialog.setMessage("正在上传...");
		uploadDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean execute(String action, final CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {

		// Immediate replies use this field, but the async callbacks use the captured
		// callbackContext parameter, so a later call cannot redirect them.
		this.mCallbackContext = callbackContext;

		if ("getExternalStorageEnable".equals(action)) {
			if(Plugins.isSdcardExist()){
				mCallbackContext.success();
			}else{
				mCallbackContext.error("NO");
			}
			return true;
		}
		if ("existsFile".equals(action)) {
			String fileName = args.getString(0);
			String path = DIR + fileName;
			File file = new File(path);
			// The containment check comes first, so a name such as "../x" gets "NO" even if that
			// file exists.
			if (isInDir(DIR, path) && file.exists()) {
				mCallbackContext.success();
			} else {
				mCallbackContext.error("NO");
			}
			return true;
		}
		if ("downloadFile".equals(action)) {
			String fileName = args.getString(0);
			final String path = DIR + fileName;
			String url = args.getString(1);
			if (!isInDir(DIR, path)) {
				mCallbackContext.error("INVALID FILE NAME");
			} else if (downloadAsync != null && downloadAsync.getStatus() == AsyncTask.Status.RUNNING) {
				mCallbackContext.error("IN DOWNLOADING");
			} else {
				downloadAsync = null;
				downloadAsync = CmfHttpTask.create(CmfHttpAsyncMode.GET).url(url).download(path);
				downloadAsync.responseProgress(null);
				downloadAsync.setCallback(new CmfHttpAsyncCallback() {
					@Override
					public void onProgress(long completedLength,
							long totalLength, int status) {
						// -1: download started, 1: finished, otherwise in progress (sizes in KB)
						if (status == -1) {
							if (downloadDialog != null) {
								// Incrementing by minus the current progress resets the bar to 0
								// for the new download.
								downloadDialog.incrementProgressBy(-downloadDialog.getProgress());
								// Sizes are kept in KB; for example a totalLength of 2,560,000
								// bytes gives a maximum of 2500.
								downloadDialog.setMax((int) (totalLength / 1024));
								downloadDialog.show();
							}
						} else if (status == 1) {
							if (downloadDialog != null) {
								downloadDialog.dismiss();
							}
						} else {
							if (downloadDialog != null) {
								downloadDialog.setProgress((int) (completedLength / 1024));
							}
						}
					}

					@Override
					public void onCancelHttp() {
						if (downloadDialog != null) {
							downloadDialog.dismiss();
						}
					}

					@Override
					public void onCallback(int code, String message, String content, File file) {
						if (code == HttpURLConnection.HTTP_OK) {
							// On HTTP 200 the JavaScript side receives the absolute path of the
							// saved file.
							callbackContext.success(file.getAbsolutePath());
						} else {
							// A null message becomes "unknow". The toast shows a download error or
							// a network hint depending on connectivity, but either way the error
							// callback gets msg.
							String msg = message == null? "unknow" : message;
							if (isNetworkConnected()) {
								Toast.makeText(cordova.getActivity(),
										"下载失败 : " + msg, Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(cordova.getActivity(),
										"网络连接失败,请检查网络设置!",
										Toast.LENGTH_SHORT).show();
							}
							callbackContext.error(msg);
						}
					}
				});
				downloadAsync.execute();
			}
			return true;
		}
		if ("uploadFile".equals(action)) {
			String filePath = args.getString(0);
			// A relative path is resolved against the image directory; an absolute path is used as
			// it is.
			if (!filePath.startsWith("/")) {
				filePath = Plugins.getImagePath() + filePath;
			}
			// The file may come from either the document directory or the image directory.
			if (!isInDir(DIR, filePath) && !isInDir(Plugins.getImagePath(), filePath)) {
				mCallbackContext.error("INVALID FILE NAME");
				return true;
			}
			final String url = args.getString(1);
			final String fileKey = args.getString(2);
			final String fileName = args.getString(3);
			final String fileType = args.getString(4);
			final File uploadfile = new File(filePath);
			// These keys and values are handed to CmfHttp.addAll to form the multipart body.
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("fileKey", fileKey);
			params.put("fileName", fileName);
			params.put("file", uploadfile);
			params.put("fileType", fileType);
			// Cordova calls execute off the UI thread, so showing the dialog is posted to the UI
			// thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					uploadDialog.show();
				}
			});
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					CmfHttp rp = CmfHttp.create().url(url).addAll(params).multipart();
					CmfResponse response = rp.response();
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							uploadDialog.dismiss();
						}
					});
					// response.success() decides between returning the body content and returning
					// the response message as the error.
					if (response.success()) {
						callbackContext.success(response.content());
					} else {
						callbackContext.error(response.message());
					}
				}
			});
			return true;
		}
		if ("openFile".equals(action)) {
			String fileName = args.getString(0);
			final String path = DIR + fileName;
			if (!isInDir(DIR, path)) {
				mCallbackContext.error("INVALID FILE NAME");
				return true;
			}
			// Success is sent before the open is attempted, so a failure in CmfOpener never
			// reaches the callback.
			mCallbackContext.success();
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// The file is handed to the app with this package name.
					CmfOpener.with(cordova.getActivity())
					         .packageName("cn.wps.moffice_eng")
					         .open(path);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Both sides are canonicalized, which resolves ".." and symbolic links, and the base gets a
	 * trailing separator so a sibling such as "/docs2/a" does not match "/docs". Example: base
	 * /a/docs and path /a/docs/../x become /a/x, so the result is false. The directory itself also
	 * fails, since its canonical form lacks the trailing separator, and an IOException also gives
	 * false.
	 */
	private boolean isInDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true only when there is an active network that reports itself available; no active
	 * network or any exception gives false.
	 */
	private boolean isNetworkConnected() {
		boolean isConnect = false;
		try {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				isConnect = true;
			}
		} catch (Exception e) {
		}
		return isConnect;
	}

}
