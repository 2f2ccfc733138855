/*
 * Runs a single HTTP GET or POST through CmfHttp for the "connection" action and returns the
 * response as JSON. execute stores the URL, mode, body and timeouts in fields, validates them and
 * parses the body into params. doGet or doPost then copies those fields into locals and sends the
 * request on Cordova's thread pool. A spinner is shown and hidden by posting messages 1 and -1 to
 * the handler. Validation errors go straight to failCallback.
 */
package com.fenrimex.cmf.cordova.plugins.connection;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MConnection extends CordovaPlugin {

	private CallbackContext callbackContext = null;
	private ProgressDialog dialogLoading = null;
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 显示遮罩
			if (msg.what == 1) {
				if (dialogLoading != null) {
					dialogLoading.show();
				}
			} else if (msg.what == -1) {
				if (dialogLoading != null) {
					dialogLoading.dismiss();
				}
			}
		}
	};

	// 初始化插件
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// loading...
		dialogLoading = new ProgressDialog(cordova.getActivity());
		dialogLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogLoading.setIndeterminate(false);
		dialogLoading.setCanceledOnTouchOutside(false);
		dialogLoading.setCancelable(false);
		dialogLoading.setMessage("正在加载...");
	}

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

		// 初始化
		boolean result = true;
		this.callbackContext = callbackContext;

		// Get or Post
		if (action.equals("connection")) {
			// A missing URL reads as "", which fails the http check below.
			url = args.optString(0);
			mode = args.optString(1);
			data = args.optString(2);
			// Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, and 1 ms gives 1;
			// a missing or zero value gives 0, which keeps CmfHttp's own default.
			connectTimeout = (args.optInt(3) + 999) / 1000; // 连接超时时间(毫秒), CmfHttp按秒, 向上取整
			writeTimeout = (args.optInt(4) + 999) / 1000; // 写入超时时间(毫秒)
			readTimeout = (args.optInt(5) + 999) / 1000; // 读取超时时间(毫秒)
			params = null;
			if (!url.startsWith("http")) {
				failCallback("url is not http or https");
			} else {
				// 获取传输方式(GET或POST)
				mode = mode.toUpperCase(Locale.getDefault());
				// 生成请求参数
				if (data.equals("")) {
					// An empty body becomes an empty JSON object, so params ends up as an empty
					// map instead of failing to parse.
					data = "{}";
				}
				// 设置请求参数
				try {
					initParams();
				} catch (Exception e) {
					failCallback("data is wrong");
					// true is still returned because the action was recognized; the error has
					// already been sent.
					return result;
				}
				// 开始请求
				if (mode.equals("GET")) {
					doGet();
				} else if (mode.equals("POST")) {
					doPost();
				} else {
					failCallback("mode is not GET or POST");
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	private String url;
	private String mode;
	private String data;
	private int connectTimeout = 0; // 连接超时时间
	private int writeTimeout = 0; // 写入超时时间
	private int readTimeout = 0; // 读取超时时间
	private Map<String, Object> params = null; // 参数Map

	// 初始化参数Map
	private void initParams() throws Exception {
		// Every value is stored as text through getString, so {"n":5} gives "5" and a nested
		// object gives its JSON text; only doPost sends params, and a GET uses the URL exactly as
		// given.
		params = new HashMap<String, Object>();
		JSONObject json = new JSONObject(data);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			params.put(key, json.getString(key));
		}
	}

	// 显示loading
	private void showLoadingDialog() {
		handler.sendEmptyMessage(1);
	}

	// 隐藏loading
	private void dismissLoadingDialog() {
		handler.sendEmptyMessage(-1);
	}

	// 执行Get请求
	private void doGet() {
		showLoadingDialog();
		// 请求参数与回调在调用时取定, 后一次调用不会改写它们
		final String url = this.url;
		final int connectTimeout = this.connectTimeout;
		final int writeTimeout = this.writeTimeout;
		final int readTimeout = this.readTimeout;
		final CallbackContext callbackContext = this.callbackContext;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				CmfHttp http = CmfHttp.create().url(url);
				if (connectTimeout > 0) {
					http.connectTimeout(connectTimeout);
				}
				if (writeTimeout > 0) {
					http.writeTimeout(writeTimeout);
				}
				if (readTimeout > 0) {
					http.readTimeout(readTimeout);
				}
				CmfResponse response = http.get().response();
				successCallback(callbackContext, response);
				dismissLoadingDialog();
			}
		});
	}

	// 执行Post请求
	private void doPost() {
		showLoadingDialog();
		// As in doGet, the values are copied so that a later execute overwriting the fields cannot
		// change a request that is already queued.
		final String url = this.url;
		final int connectTimeout = this.connectTimeout;
		final int writeTimeout = this.writeTimeout;
		final int readTimeout = this.readTimeout;
		final Map<String, Object> params = this.params;
		final CallbackContext callbackContext = this.callbackContext;
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				CmfHttp http = CmfHttp.create().url(url);
				if (connectTimeout > 0) {
					http.connectTimeout(connectTimeout);
				}
				if (writeTimeout > 0) {
					http.writeTimeout(writeTimeout);
				}
				if (readTimeout > 0) {
					http.readTimeout(readTimeout);
				}
				CmfResponse response = http.set(params).post().response();
				successCallback(callbackContext, response);
				dismissLoadingDialog();
			}
		});
	}

	// 请求成功,返回请求结果
	private void successCallback(CallbackContext callbackContext, CmfResponse response) {
		try {
			JSONObject json = new JSONObject();
			json.put("code", response.code());
			json.put("message", response.message());
			json.put("content", response.content());
			callbackContext.success(json);
		} catch (Exception e) {
			callbackContext.error(e.getMessage());
		}
	}

	// 请求失败,返回失败原因
	private void failCallback(String err) {
		// Uses the callback stored by the latest execute call.
		callbackContext.error(err);
	}

}
