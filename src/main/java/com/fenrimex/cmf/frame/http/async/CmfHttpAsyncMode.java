package com.fenrimex.cmf.frame.http.async;

/**
 * The HTTP method a CmfHttpTask sends with.
 */
public enum CmfHttpAsyncMode {
	GET, POST
}
