/*
 * Receives location fixes from LocationProvider and a signal when the search ends or fails.
 */
package com.kv.youratm;

import android.location.Location;

public interface LocationUpdateListener {

	public void onLocationUpdate(Location loc);
	public void onFinish();
}
