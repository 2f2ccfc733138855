/*
 * Builds one CmfHttp call through chained setters, runs it as GET or POST in doInBackground, and
 * turns the response progress into published updates that reach the callback on the main thread.
 * The callback gets a start signal, then percent changes, then after the result a final
 * full-progress call before the response fields; cancel stops the task and closes the call, so
 * onCancelHttp comes instead.
 */
package com.fenrimex.cmf.frame.http.async;

import android.os.AsyncTask;

import com.fenrimex.cmf.frame.http.CmfHttp;
import com.fenrimex.cmf.frame.http.CmfProgress;
import com.fenrimex.cmf.frame.http.CmfResponse;

/**
 * Runs one CmfHttp call in its mode off the main thread and hands progress and the result to a
 * CmfHttpAsyncCallback on the main thread.
 */
public class CmfHttpTask extends AsyncTask<Void, Long, CmfResponse> {

	private final CmfHttpAsyncMode mode;
	private final CmfHttp http = CmfHttp.create();
	private CmfHttpAsyncCallback callback = null;
	private CmfProgress responseProgress = null;
	private long total = 0;

	public CmfHttpTask (CmfHttpAsyncMode mode) {
		this.mode = mode;
	}

	public static CmfHttpTask create (CmfHttpAsyncMode mode) {
		return new CmfHttpTask(mode);
	}

	public CmfHttpTask url (String val) {
		http.url(val);

		return this;
	}

	public CmfHttpTask download (String path) {
		http.download(path);

		return this;
	}

	/** Also told of every read, on the task's thread. */
	public CmfHttpTask responseProgress (CmfProgress val) {
		responseProgress = val;

		return this;
	}

	public void setCallback (CmfHttpAsyncCallback val) {
		callback = val;
	}

	public void cancel () {
		cancel(true);
		http.close();
	}

	@Override
	protected CmfResponse doInBackground (Void... params) {
		http.responseProgress(new CmfProgress() {
			private int last = -1;

			@Override
			public void progress (long current, long total, int persent) {
				if (responseProgress != null) responseProgress.progress(current, total, persent);
				if (last == -1) publishProgress(0L, total, -1L);
				// Publishes only when the percent changes: with total 1000, a read of 3 bytes
				// publishes status -1 and then 0%, and a second read up to 7 bytes, still 0%,
				// publishes nothing.
				if (persent != last) publishProgress(current, total, 0L);
				last = persent;
			}
		});
		if (mode == CmfHttpAsyncMode.GET) http.get();
		else http.post();

		return http.response();
	}

	@Override
	protected void onProgressUpdate (Long... values) {
		// Remembered so onPostExecute can report total of total with status 1.
		total = values[1];
		if (callback != null) callback.onProgress(values[0], values[1], values[2].intValue());
	}

	@Override
	protected void onCancelled () {
		if (callback != null) callback.onCancelHttp();
	}

	@Override
	protected void onPostExecute (CmfResponse response) {
		if (callback == null) return;
		callback.onProgress(total, total, 1);
		callback.onCallback(response.code(), response.message(), response.content(), response.file());
	}

}
