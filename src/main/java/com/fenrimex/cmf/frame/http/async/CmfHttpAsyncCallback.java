package com.fenrimex.cmf.frame.http.async;

import java.io.File;

/**
 * Called on the main thread by a CmfHttpTask.
 */
public interface CmfHttpAsyncCallback {

	/** status -1: the body starts (total known), 1: the call ended, 0: bytes read so far. */
	public abstract void onProgress (long current, long total, int status);

	public abstract void onCancelHttp ();

	/** The CmfResponse's code, message, content and file. */
	public abstract void onCallback (int code, String message, String content, File file);

}
