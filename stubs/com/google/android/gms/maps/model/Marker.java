/* Stand-in for Google Maps' Marker (not served by any registry): a marker kept in its map's list. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String mId;
	private final LatLng mPosition;
	private final List<Marker> mMap;
	private BitmapDescriptor mIcon;

	public Marker(String id, LatLng position, BitmapDescriptor icon, List<Marker> map) {
		mId = id;
		mPosition = position;
		mIcon = icon;
		mMap = map;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void remove() {
		mMap.remove(this);
	}
}
