/*
 * Wraps a response body so its download can be followed: the first call to source wraps the body's
 * stream in a forwarding source that adds up the bytes of each read and reports them with the
 * content length and percent. persent is shared with CmfRequestBody.
 */
package com.fenrimex.cmf.frame.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the bytes read, the total and the percent to a CmfProgress.
 */
public class CmfResponseBody extends ResponseBody {

	private final ResponseBody body;
	private final CmfProgress progress;
	private BufferedSource source = null;

	public CmfResponseBody (ResponseBody body, CmfProgress progress) {
		this.body = body;
		this.progress = progress;
	}

	public static ResponseBody create (ResponseBody body, CmfProgress progress) {
		return new CmfResponseBody(body, progress);
	}

	/** Percent of current in total; 0 while the total is unknown. */
	static int persent (long current, long total) {
		// Multiplies before dividing so small ratios survive integer division: 512 of 2048 gives
		// 51200 / 2048 = 25.
		return total > 0 ? (int) (current * 100 / total) : 0;
	}

	@Override
	public MediaType contentType () {
		return body.contentType();
	}

	@Override
	public long contentLength () throws IOException {
		return body.contentLength();
	}

	@Override
	public BufferedSource source () throws IOException {
		if (source == null) {
			final long total = contentLength();
			source = Okio.buffer(new ForwardingSource(body.source()) {
				private long current = 0;

				@Override
				public long read (Buffer sink, long byteCount) throws IOException {
					long len = super.read(sink, byteCount);
					// -1 marks the end of the stream and is neither counted nor reported.
					if (len != -1) {
						current += len;
						progress.progress(current, total, persent(current, total));
					}
					return len;
				}
			});
		}
		return source;
	}

}
