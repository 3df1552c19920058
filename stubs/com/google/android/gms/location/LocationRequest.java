/* Stand-in for Google Play services location (not served by any registry): what LocationClient needs of a request. */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int mNumUpdates = Integer.MAX_VALUE;
	float mSmallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		mNumUpdates = numUpdates;
		return this;
	}

	/**
	 * Ignores the priority, which the real request keeps.
	 */
	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setSmallestDisplacement(float metres) {
		mSmallestDisplacement = metres;
		return this;
	}
}
