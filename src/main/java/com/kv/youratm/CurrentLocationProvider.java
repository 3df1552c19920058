/*
 * Contract for anything that can report the device's current location on demand.
 */
package com.kv.youratm;

import android.location.Location;

public interface  CurrentLocationProvider {
	public Location 	getCurrentLocation();
}
