/*
 * Holds the result of one HTTP call: either an error code and message, or an OkHttp response whose
 * status is checked and whose body is read once, into a string or into a file. Callers create it,
 * call one read method, then query code, message, content or file. File downloads are copied on a
 * helper thread into the path plus ".temp" and renamed to the path only when the copy finished
 * cleanly. close() interrupts that copy and closes both streams.
 */
package com.fenrimex.cmf.frame.http;

import com.fenrimex.cmf.libraries.LogUtils;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class CmfResponse {

	/**
	 * Negative codes mark local errors, so they cannot be mistaken for HTTP status codes.
	 */
	public static final int ERR_NETWORK = -1;
	public static final int ERR_SERVER = -2;
	public static final int ERR_EXCEPTION = -3;
	public static final int ERR_UNKNOW = -4;
	public static final int ERR_TIMEOUT = -5;
	
	private String charsetName = CmfHttp.DEFAULT_CHARSETNAME;
	private Response response = null;
	/**
	 * Starts at -1, the same value as ERR_NETWORK, until readStatus or the error constructor sets
	 * it.
	 */
	private int code = -1;
	private String message = null;
	private String content = null;
	private File file = null;
	private InputStream in = null;
	private OutputStream out = null;
	private FileThread fileThread;

	public CmfResponse (int code, String message) {
		this.code = code;
		this.message = message;
	}
	
	public CmfResponse (Response response, String charsetName) {
		this.response = response;
		this.charsetName = charsetName;
	}

	public static CmfResponse createError (int code, String message) {
		return new CmfResponse(code, message);
	}
		
	public static CmfResponse create (Response response, String charsetName) {
		
		return new CmfResponse(response, charsetName);
	}

	public Response response () {
		
		return response;
	}

	/**
	 * Needs both a 2xx response and a code of exactly 200, so for example a 204 counts as not
	 * successful and its body is left unread.
	 */
	public boolean success () {
		
		return response != null && response.isSuccessful() && code == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Every non-2xx status is collapsed to ERR_SERVER; the real status stays available through
	 * response().
	 */
	private void readStatus () {
		if(response == null) {
			code = ERR_UNKNOW;
			message = "error : unknown";
		} else if(!response.isSuccessful()) {
			code = ERR_SERVER;
			message = "error : server";
		} else {
			code = response.code();
			message = response.message();
		}
	}

	public CmfResponse read () {
		
		return read(null);
	}
	
	public CmfResponse read (CmfProgress progress) {
		readStatus();
		if(success()) {
			try {
				ResponseBody body = response.body();
				if (progress != null) {
					body = CmfResponseBody.create(body, progress);
				}
				content = new String(body.bytes(), charsetName);
			} catch (Exception e) {
				code = ERR_EXCEPTION;
				message = "error : " + e.getLocalizedMessage();
				content = null;  
				LogUtils.log(CmfHttp.TAG, "content Exception : " + e.getMessage(), e);
			} 
		}

		LogUtils.d(CmfHttp.TAG, "response code : " + code);
		if (content != null) {
			LogUtils.d(CmfHttp.TAG, "response content : ");
		} else {
			LogUtils.d(CmfHttp.TAG, "response content : null");
		}
		
		return this;
	}

	public CmfResponse read (String path, CmfProgress progress) {
		readStatus();
		if(success()) {
			try {
				ResponseBody body = response.body();
				if (progress != null) {
					body = CmfResponseBody.create(body, progress);
				}
				file = readFile(path, body);
				// A null result means the copy was interrupted or threw; its partial files have
				// already been deleted by then.
				if(file == null) {
					code = ERR_NETWORK;
					message = "error : network";
				}
			} catch (Exception e) {
				code = ERR_EXCEPTION;
				message = "error : " + e.getLocalizedMessage();
				file = null;  
				LogUtils.log(CmfHttp.TAG, "file Exception : " + e.getMessage(), e);
			} 
		}

		LogUtils.d(CmfHttp.TAG, "response code : " + code);
		if (file != null) {
			LogUtils.d(CmfHttp.TAG, "response file : " + file.getAbsolutePath());
		} else {
			LogUtils.d(CmfHttp.TAG, "response file : null");
		}
		
		return this;
	}
	
	public int code () {
		
		return code;
	}
	
	public String message () {
		
		return message;
	}

	public String content () {
		
		return content;
	}
	
	public File file () {
		
		return file;
	}
	
	private File readFile (String path, ResponseBody body) throws Exception {
		File f = null;

		in = body.byteStream();
		// Writing to a temporary sibling first keeps a half-written download from appearing under
		// the final path.
		File tempFile = new File(path + ".temp");
		if(tempFile.exists()) {
			tempFile.delete();
		}
		tempFile.createNewFile();
		out = new FileOutputStream(tempFile);
		fileThread = new FileThread();
		fileThread.start();
		// join blocks this method until the copy ends, so the caller sees no concurrency; the
		// thread only gives close() something it can interrupt.
		fileThread.join();

		if (!fileThread.isInterrupted() && !fileThread.isException()) {
			f = new File(path);
			tempFile.renameTo(f);
		} else {
			clearFile(path);
		}
		
		return f;
	}

	private class FileThread extends Thread {
		
		private boolean isException = false;
		
		/**
		 * Copies in 8192-byte chunks, checks its interrupt flag before each read, and closes both
		 * streams in the finally block when it stops.
		 */
		public void run () {
			try {
				byte[] buffer = new byte[8192];
				int len;
				while (true) {
					if (!isInterrupted()) {
						len = in.read(buffer);
						if (len != -1) {
							out.write(buffer, 0, len);
							out.flush();
						} else {
							break;
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				isException = true;
			} finally {
				close();
			}			
		}
		
		public boolean isException () {
			
			return isException;
		}
	}
	
	/**
	 * The current-thread check stops the copy thread from interrupting itself when its own finally
	 * block calls close().
	 */
	private void interruptThread () {
		if (fileThread != null && fileThread != Thread.currentThread() && fileThread.getState() != Thread.State.TERMINATED) {
			fileThread.interrupt();
		}
	}
	
	/**
	 * Deletes both the temporary file and any file already at the target path.
	 */
	private void clearFile (String path) {
		File tempFile = new File(path + ".temp");
		tempFile.delete();
		File file = new File(path);
		file.delete();
	}

	/**
	 * A failure closing one stream is ignored, so the other stream is still closed.
	 */
	public void close () {
		interruptThread();
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {

			}
		}
		if (out != null) {
			try {
				out.close();
			} catch (Exception e) {

			}
		}
	}
	
}
