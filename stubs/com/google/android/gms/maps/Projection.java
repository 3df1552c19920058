/* Stand-in for Google Maps' Projection (not served by any registry): the visible region of a camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

	private final CameraPosition mCamera;

	Projection(CameraPosition camera) {
		mCamera = camera;
	}

	/** A square view 256 units wide: at zoom z it spans 360 / 2^z degrees of longitude. */
	public VisibleRegion getVisibleRegion() {
		// Flat degrees, not Mercator: at zoom 2, half is 45, so the region spans ±45° around the
		// target.
		double half = 180 / Math.pow(2, mCamera.zoom);
		LatLng t = mCamera.target;
		return new VisibleRegion(new LatLngBounds(new LatLng(t.latitude - half, t.longitude - half),
				new LatLng(t.latitude + half, t.longitude + half)));
	}
}
