/*
 * Wraps a request body so its upload can be followed: writeTo sends the body through a forwarding
 * sink that counts each chunk after passing it on, and reports the running count, the content
 * length and the percent from CmfResponseBody.persent.
 */
package com.fenrimex.cmf.frame.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written, the total and the percent to a CmfProgress.
 */
public class CmfRequestBody extends RequestBody {

	private final RequestBody body;
	private final CmfProgress progress;

	public CmfRequestBody (RequestBody body, CmfProgress progress) {
		this.body = body;
		this.progress = progress;
	}

	public static RequestBody create (RequestBody body, CmfProgress progress) {
		return new CmfRequestBody(body, progress);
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
	public void writeTo (BufferedSink sink) throws IOException {
		final long total = contentLength();
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long current = 0;

			@Override
			public void write (Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				current += byteCount;
				progress.progress(current, total, CmfResponseBody.persent(current, total));
			}
		});
		body.writeTo(counting);
		// The buffer wrapper holds bytes until flushed; without this the last chunk would neither
		// reach the sink nor be reported.
		counting.flush();
	}

}
