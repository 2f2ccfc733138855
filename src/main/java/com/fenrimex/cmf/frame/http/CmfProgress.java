/*
 * Callback reporting transfer progress as current, total and percentage.
 */
package com.fenrimex.cmf.frame.http;

public interface CmfProgress {
	
	public abstract void progress (long current, long total, int persent);

}
