/*
 * Stand-in for Google Play services' LocationClient (not served by any registry). It hands on to
 * android.location.LocationManager: the last known location and the updates of the GPS and
 * network providers, so a location set on the device reaches the app.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager mLocationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final Map<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;

	/**
	 * failedListener is ignored, so this stub never reports a failed connection.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCallbacks = callbacks;
	}

	/**
	 * Calls onConnected at once on the caller's thread, while the real client connects
	 * asynchronously.
	 */
	public void connect() {
		mConnected = true;
		mCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	/** The newest fix known to an enabled provider, or null. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				Location l = mLocationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		}
		return best;
	}

	/**
	 * Works without connect(), where the real client throws IllegalStateException; the priority is
	 * ignored and updates come at any interval.
	 */
	public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			private int mLeft = request.mNumUpdates;

			@Override
			public void onLocationChanged(Location location) {
				if (mLeft > 0) {
					mLeft--;
					listener.onLocationChanged(location);
				}
			}
		};
		mListeners.put(listener, forward);
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, 0, request.mSmallestDisplacement, forward);
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			mLocationManager.removeUpdates(forward);
		}
	}
}
