/*
 * Stand-in for Google Maps' GoogleMap (not served by any registry). It keeps the markers, the
 * camera and the listeners; a camera move tells OnCameraChangeListener when it ends (on the main
 * looper). Nothing is drawn. clickMarker, clickMap and clickMyLocationButton are what a user's taps
 * do. clickMarker centres the camera on the marker unless the listener consumes the tap;
 * clickMap and clickMyLocationButton only call the listener (the camera stays where it is).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mOnCameraChange;
	private OnMapClickListener mOnMapClick;
	private OnMarkerClickListener mOnMarkerClick;
	private OnMyLocationButtonClickListener mOnMyLocationButtonClick;
	private boolean mMyLocationEnabled;
	private int mNextMarkerId;

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChange = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClick = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClick = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		mOnMyLocationButtonClick = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mNextMarkerId++, options.getPosition(), options.getIcon(), mMarkers);
		mMarkers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/**
	 * Sets the camera at once and reports it once, later on the main looper, while Google Maps
	 * moves the camera gradually.
	 */
	public void animateCamera(CameraUpdate update) {
		mCamera = new CameraPosition(update.mTarget, update.mZoom == null ? mCamera.zoom : update.mZoom);
		final CameraPosition moved = mCamera;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChange != null) {
					mOnCameraChange.onCameraChange(moved);
				}
			}
		});
	}

	public Projection getProjection() {
		return new Projection(mCamera);
	}

	/** A tap on a marker: unless the listener consumes it, the camera centres on the marker. */
	public void clickMarker(Marker marker) {
		if (mOnMarkerClick == null || !mOnMarkerClick.onMarkerClick(marker)) {
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}

	public void clickMap(LatLng point) {
		if (mOnMapClick != null) {
			mOnMapClick.onMapClick(point);
		}
	}

	/** A tap on the my-location button; the button shows only while my location is enabled. */
	public void clickMyLocationButton() {
		// Unlike Google Maps, a false return does not move the camera to the device's location.
		if (mMyLocationEnabled && mOnMyLocationButtonClick != null) {
			mOnMyLocationButtonClick.onMyLocationButtonClick();
		}
	}
}
