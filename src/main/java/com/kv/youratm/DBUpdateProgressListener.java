/*
 * Callback for database copy progress, reported as a count out of a maximum.
 */
package com.kv.youratm;

public interface DBUpdateProgressListener {

	public void onProgress(int max, int progress);
	
}
