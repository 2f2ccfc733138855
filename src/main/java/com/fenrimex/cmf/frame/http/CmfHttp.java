/*
 * Performs one blocking HTTP call over an OkHttp client. Setters configure timeouts, charsets,
 * cookies, parameters, body and progress callbacks. Then get, post, upload or multipart builds a
 * fresh client and request and executes it on the calling thread, and response() turns the outcome
 * into a CmfResponse. A failure while sending is not thrown: it is stored and the client is
 * dropped, so response() reports it as an error code. Calls must go configure, send, then
 * response(), which closes the instance in every case; the session field lets a cookie handler
 * move from one call's client into a later one.
 */
package com.fenrimex.cmf.frame.http;

import com.fenrimex.cmf.frame.http.async.CmfHttpAsyncMode;
import com.fenrimex.cmf.libraries.LogUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CmfHttp {

	public static final String TAG = CmfHttp.class.getSimpleName();

	// 有效值为秒
	public static int DEFAULT_CONNECTTIMEOUT = 5;
	public static int DEFAULT_WRITETIMEOUT = 15;
	public static int DEFAULT_READTIMEOUT = 15;
	public static String DEFAULT_CHARSETNAME = "utf-8";
	/**
	 * These defaults are read only when an instance's fields are initialised, so changing one
	 * later affects only instances created afterwards.
	 */
	public static boolean DEFAULT_RETRY_FAIL = false;
	public static boolean DEFAULT_POST_ENCODED = false;
	public static CmfHttpAsyncMode DEFAULT_HTTP_MODE = CmfHttpAsyncMode.POST;
	public static CookieManager DEFAULT_COOKIE_MANAGER = null;

	/**
	 * Non-null only between createClient and close; response() treats null as meaning the send
	 * failed or never ran.
	 */
	private OkHttpClient client = null;
	private String url = null;
	private int connectTimeout = DEFAULT_CONNECTTIMEOUT;
	private int writeTimeout = DEFAULT_WRITETIMEOUT;
	private int readTimeout = DEFAULT_READTIMEOUT;
	private String requestCharsetName = DEFAULT_CHARSETNAME;
	private String responseCharsetName = DEFAULT_CHARSETNAME;
	private boolean retryOnFail = DEFAULT_RETRY_FAIL;
	private boolean postEncoded = DEFAULT_POST_ENCODED;
	private CookieManager cookieManager = DEFAULT_COOKIE_MANAGER;

	/**
	 * Values keyed by form name; File values are sent only by multipart, and post skips them.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private String content = null;
	private File file = null;
	private String path = null;
	private CmfProgress requestProgress;
	private CmfProgress responseProgress;
	private Request request = null;
	/**
	 * Timestamp string stamped by createClient and attached to the request, so close can cancel
	 * exactly that call by tag.
	 */
	private Object tag = null;
	private Response response = null;

	private CmfResponse cmfResponse = null;

	/**
	 * Cookie handler installed on the client before each request and refreshed from the client
	 * inside response().
	 */
	private CookieHandler session = null;
	
	/**
	 * Exception from the last failed send, used by response() to choose the error code; close()
	 * without an argument resets it to null.
	 */
	private Throwable e = null;
	
	public CmfHttp () {
		LogUtils.i(TAG, "connect create");
	}
	
	public static CmfHttp create () {
		return new CmfHttp();
	}
	
	public CmfHttp url (String val) {
		url = val;
		
		return this;
	}
	
	/**
	 * Non-positive values are ignored and the previous timeout is kept; the same holds for the
	 * write and read timeouts.
	 */
	public CmfHttp connectTimeout (int val) {
		if (val > 0) connectTimeout = val;

		return this;
	}

	public CmfHttp writeTimeout (int val) {
		if (val > 0) writeTimeout = val;
		
		return this;
	}
	
	public CmfHttp readTimeout (int val) {
		if (val > 0) readTimeout = val;
		
		return this;
	}
	
	public CmfHttp requestCharsetName (String val) {
		requestCharsetName = val;
		LogUtils.i(TAG, "client requestCharsetName : " + val);
		return this;
	}
	
	public CmfHttp responseCharsetName (String val) {
		responseCharsetName = val;
		LogUtils.i(TAG, "client responseCharsetName : " + val);
		return this;
	}
	
	public CmfHttp retryOnFail (boolean val) {
		retryOnFail = val;
		LogUtils.i(TAG, "client retryOnFail : " + val);
		return this;
	}
	
	public CmfHttp postEncoded (boolean val) {
		postEncoded = val;
		LogUtils.i(TAG, "client postEncoded : " + val);
		return this;
	}
	
	public CmfHttp cookieManager (CookieManager val) {
		cookieManager = val;
		LogUtils.i(TAG, "client cookieManager");
		return this;
	}
	
	public CmfHttp requestProgress (CmfProgress val) {
		requestProgress = val;
		
		return this;
	}
	
	public CmfHttp responseProgress (CmfProgress val) {
		responseProgress = val;
		
		return this;
	}
	
	/**
	 * A new client is built for every send from the current settings, so setters called after
	 * sending only affect the next send.
	 */
	private void createClient () {
		client = new OkHttpClient();	
		client.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
		client.setWriteTimeout(writeTimeout, TimeUnit.SECONDS);
		client.setReadTimeout(readTimeout, TimeUnit.SECONDS);
		client.setRetryOnConnectionFailure(retryOnFail);
		if (cookieManager != null) client.setCookieHandler(cookieManager);
		tag = String.valueOf(System.currentTimeMillis());
	}

	public void close () {
		close(null);
	}
	
	/**
	 * Records why the instance closed, releases the response streams, cancels any call carrying
	 * this tag and drops the client, which sends response() into its error branch.
	 */
	public void close (Throwable e) {
		this.e = e;
		if (cmfResponse != null) cmfResponse.close();
		if (client != null && tag != null) client.cancel(tag);
		client = null;
	}
	
	/**
	 * The session handler is installed just before the blocking execute, so it replaces any
	 * cookieManager set in createClient.
	 */
	private void doRequest () throws Exception {
		setSession2Connection();
		response = client.newCall(request).execute();
	}

	public CmfHttp get () {
		LogUtils.i(TAG, "get");
		try {
			createClient();
			// Values in params are not added to the query here; the url must already carry them.
			request = new Request.Builder().url(url).tag(tag).build();
			doRequest();
			LogUtils.i(TAG, "get finish");
		} catch (Exception e) {
			LogUtils.log(TAG, "get Exception : " + e.getMessage(), e);
			close(e);
		}
		
		return this;
	}

	public CmfHttp add (String key, Object value) {
		params.put(key, value);
		
		return this;
	}

	public CmfHttp addAll (Map<String, Object> map) {
		params.putAll(map);
		
		return this;
	}

	/**
	 * Keeps a reference to the caller's map, so later changes to that map are seen by the next
	 * send.
	 */
	public CmfHttp set (Map<String, Object> map) {
		params = map;
		
		return this;
	}

	public CmfHttp clear () {
		params.clear();
		
		return this;
	}
	
	public CmfHttp content (String val) {
		content = val;
		
		return this;
	}
	
	public CmfHttp file (File val) {
		file = val;
		
		return this;
	}
	
	/**
	 * Sends params as a url-encoded form body, skipping null values and File values.
	 */
	public CmfHttp post () {
		LogUtils.i(TAG, "post");
		try {
			FormEncodingBuilder formBuilder = new FormEncodingBuilder();
			if(params != null && !params.isEmpty() ) {
				for (String key : params.keySet()) {
					Object val = params.get(key);
					if(val != null && !(val instanceof File)) {
						LogUtils.d(TAG, "params :" + key + "=" + val.toString());
						// With postEncoded the value is taken as already percent-encoded;
						// otherwise OkHttp encodes it.
						if (postEncoded) formBuilder.addEncoded(key, val.toString());
						else formBuilder.add(key, val.toString());
					}
				}
			}
			
			RequestBody requestBody = formBuilder.build();
			if (requestProgress != null) requestBody = CmfRequestBody.create(requestBody, requestProgress);
			createClient();
			request = new Request.Builder().url(url).post(requestBody).tag(tag).build();
			doRequest();
			LogUtils.i(TAG, "post finish");
		} catch (Exception e) {
			LogUtils.log(TAG, "post Exception : " + e.getMessage(), e);
			close(e);
		}
		
		return this;
	}

	public CmfHttp post (String mediaTypeStr) {
		LogUtils.i(TAG, "request : " + mediaTypeStr);
		try {
			// For example postJson with the default charset yields the media type
			// application/json;charset=utf-8, and the body is the text set by content().
			MediaType mediaType = MediaType.parse(mediaTypeStr.toString() + ";charset=" + requestCharsetName);
			RequestBody requestBody = RequestBody.create(mediaType, content);
			if (requestProgress != null) requestBody = CmfRequestBody.create(requestBody, requestProgress);
			createClient();
			request = new Request.Builder().url(url).post(requestBody).tag(tag).build();
			doRequest();
			LogUtils.i(TAG, "request finish");
		} catch (Exception e) {
			LogUtils.log(TAG, "request Exception : " + e.getMessage(), e);
			close(e);
		}
		
		return this;
	}	

	public CmfHttp upload (String mediaTypeStr) {
		LogUtils.i(TAG, "request : " + mediaTypeStr);
		try {
			// No charset is appended because the body is the raw bytes of the file set by file().
			MediaType mediaType = MediaType.parse(mediaTypeStr.toString());
			RequestBody requestBody = RequestBody.create(mediaType, file);
			if (requestProgress != null) requestBody = CmfRequestBody.create(requestBody, requestProgress);
			createClient();
			request = new Request.Builder().url(url).post(requestBody).tag(tag).build();
			doRequest();
			LogUtils.i(TAG, "request finish");
		} catch (Exception e) {
			LogUtils.log(TAG, "request Exception : " + e.getMessage(), e);
			close(e);
		}
		
		return this;
	}	
	
	public CmfHttp multipart () {
		LogUtils.i(TAG, "multipart");
		try {
			// Every non-null param becomes a form-data part: File values become file parts with a
			// MIME type guessed from the path, others become text parts.
			MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
			if(params != null && !params.isEmpty() ) {
				for (String key : params.keySet()) {
					Object val = params.get(key);
					if(val != null) {
						String fullVal = null;
						if (val instanceof File) {
							File file = (File) val;
							fullVal = file.getAbsolutePath();
							LogUtils.d(TAG, "params :" + key + "=" + fullVal);
							MediaType mediaType = MediaType.parse(getMimeType4URLConnection(fullVal));
							multipartBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
						} else {
							fullVal = val.toString();
							LogUtils.d(TAG, "params :" + key + "=" + fullVal);
							// The flag works the other way round from post(): when postEncoded is
							// false this code URL-encodes the value itself, so "a b" becomes
							// "a+b", and when true the value is sent as given.
							if (!postEncoded) fullVal = URLEncoder.encode(fullVal, requestCharsetName);
							multipartBuilder.addFormDataPart(key, fullVal);
						}
					}
				}
			}

			RequestBody requestBody = multipartBuilder.build();
			if (requestProgress != null) requestBody = CmfRequestBody.create(requestBody, requestProgress);
			createClient();
			request = new Request.Builder().url(url).post(requestBody).tag(tag).build();
			doRequest();
			LogUtils.i(TAG, "multipart finish");
		} catch (Exception e) {
			LogUtils.log(TAG, "multipart Exception : " + e.getMessage(), e);
			close(e);
		}

		return this;
	}

	/**
	 * Returns the cookie handler currently set on the client, which is the session or
	 * cookieManager installed before the request, or null once the client is gone.
	 */
	private CookieHandler getSession4Connection () {
		CookieHandler cookieJar = null;
		if(client != null) {
			cookieJar = client.getCookieHandler();
		}

		return cookieJar;
	}
	
	private void setSession2Connection () {
		if (client != null && session != null) {
			client.setCookieHandler(session);
		}
	}
	
	public CookieHandler getSession () {
		
		return session;
	}

	public void setSession (CookieHandler session) {
		
		this.session = session;
	}
	
	/**
	 * Only stores the target path; the body is written to it later inside response() instead of
	 * being read into a string.
	 */
	public CmfHttp download (String val) {
		path = val;
		
		return this;
	}
	
	/**
	 * Turns the outcome of the last send into a CmfResponse and always closes this instance, so a
	 * second call finds no client and no exception and returns ERR_UNKNOW.
	 */
	public CmfResponse response () {
		try {
			if(client == null) {
				if(e == null) {
					cmfResponse = CmfResponse.createError(CmfResponse.ERR_UNKNOW, "error : unknow");
				} else {
					// A socket timeout is an InterruptedIOException, so it maps to ERR_TIMEOUT; a
					// refused connection or an unresolvable host maps to ERR_NETWORK.
					if(e instanceof ConnectException || e instanceof UnknownHostException) {
						cmfResponse = CmfResponse.createError(CmfResponse.ERR_NETWORK, "error : network");
					} else if (e instanceof InterruptedIOException) {
						cmfResponse = CmfResponse.createError(CmfResponse.ERR_TIMEOUT, "error : timeout");
					} else {
						cmfResponse = CmfResponse.createError(CmfResponse.ERR_EXCEPTION, "error : " + e.getLocalizedMessage());
					}
				}
				
				return cmfResponse;
			}

			// The client's cookie handler is captured before close() drops the client, so
			// getSession() can hand it to the next request.
			setSession(getSession4Connection());
			// Without download() the body is read into a string; with it the body is streamed to
			// that file.
			if (path == null) {
				cmfResponse = CmfResponse.create(response, responseCharsetName).read(responseProgress);
			} else {
				cmfResponse = CmfResponse.create(response, responseCharsetName).read(path, responseProgress);
			}
			LogUtils.i(TAG, "response");
		} catch (Exception e) {
			LogUtils.log(TAG, "response Exception : " + e.getMessage(), e);
			cmfResponse = CmfResponse.createError(CmfResponse.ERR_EXCEPTION, "error : " + e.getLocalizedMessage());
		} finally {
			close();
		}
		
		return cmfResponse;
	}
	
	/**
	 * Re-decodes text by encoding it in one charset and decoding the bytes in another; on any
	 * failure, such as an unknown charset name or a null input, the input comes back unchanged.
	 */
	public static String decoding (String val, String sourceCharsetName, String targetCharsetName) {
		String fullVal = val;
		try {
			fullVal = new String(val.getBytes(sourceCharsetName), targetCharsetName);
		} catch (Exception e) {
			
		}
		
		return fullVal;
	}

	/**
	 * Looks the name up in the JDK file-name map, which goes by extension, and falls back to
	 * application/octet-stream when there is no entry or the lookup throws.
	 */
	public static String getMimeType4URLConnection (String val) {
		String mimeType = "application/octet-stream";
		try {
			FileNameMap fileNameMap = URLConnection.getFileNameMap();
			mimeType = fileNameMap.getContentTypeFor(val);
			if (mimeType == null) mimeType = "application/octet-stream";
		} catch (Exception e) {
			
		}
				
		return mimeType;
	}
		
	public CmfHttp postOctet () {
		
		return post("application/octet-stream");  
	}
	
	public CmfHttp postJson () {
		
		return post("application/json");  
	}	
	
	public CmfHttp uploadOctet () {
		
		return upload("application/octet-stream");  
	}	

}
