/*
 * Wraps a Play services LocationClient to fetch a short burst of location fixes and pass them to a
 * LocationUpdateListener. startListening connects the client if needed. onConnected first delivers
 * the last known location, then requests up to two high-accuracy updates. The first update that
 * arrives is passed on, and stopListening then removes the request and calls onFinish.
 * _isListening blocks overlapping starts and is cleared on stop or on connection failure.
 */
package com.kv.youratm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationProvider implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private final String LOG_TAG = "YOURATM";
	
	private LocationClient _locClient;
	private LocationUpdateListener _listener;
	private LocationListener _locListener;
	/**
	 * True from startListening until stopListening removes updates or the connection fails;
	 * isSearching reports it.
	 */
	private boolean _isListening = false;
	
	public LocationProvider(Context context, LocationUpdateListener listener)
	{
		// This object serves as both the connection callback and the failure callback for the
		// client.
		_locClient = new LocationClient(context, this, this);
		_listener = listener;
	}
	
	public void startListening()
	{
		if ( !_isListening )
		{
			_isListening = true;
			Log.d(LOG_TAG, "start listen");
			if ( _locListener == null )
			{
				// Created once and reused, so removeLocationUpdates in stopListening receives the
				// same instance that was registered.
				_locListener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						Log.d(LOG_TAG, "loc changed");
						_listener.onLocationUpdate(location);
						// Stops after the first delivered update, which removes the request and
						// resets _isListening.
						stopListening();
					}
				};
				Log.d(LOG_TAG, "new listener");
			}
			
			// If the client is connected or connecting, the request path runs directly with a null
			// hint instead of calling connect again; otherwise connect leads to onConnected
			// through the callback.
			if ( _locClient.isConnected() || _locClient.isConnecting() )
			{
				Log.d(LOG_TAG, "onconnect");
				onConnected(null);
			}
			else
			{
				_locClient.connect();
				Log.d(LOG_TAG, "connect");
			}
				
		}
		
	}

	public void stopListening()
	{
		if ( _locListener != null )
		{
			// Updates are removed only while the client is connected; otherwise _isListening stays
			// true and onFinish is not called.
			if ( _locClient.isConnected() )
			{
				Log.d(LOG_TAG, "removed loc listener");
				_locClient.removeLocationUpdates(_locListener);
				_isListening = false;
				_listener.onFinish();
			}
		}
	}
	
	public boolean isSearching()
	{
		return _isListening;
	}
	
	// GooglePlayServicesClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle connectionHint) 
    {
		Log.d(LOG_TAG, "onconnect called");
		// The cached last location is sent before any fresh fix, so the listener can receive more
		// than one update per start.
		_listener.onLocationUpdate(_locClient.getLastLocation());
        LocationRequest rq = LocationRequest.create();
        rq.setNumUpdates(2);
        rq.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates closer than MainActivity.LOC_CHANGE_THRESHOLD to the previous one are not
        // delivered.
        rq.setSmallestDisplacement(MainActivity.LOC_CHANGE_THRESHOLD);
        _locClient.requestLocationUpdates(rq, _locListener);
        Log.d(LOG_TAG, "location requested");
    }
    
    @Override
    public void onDisconnected() {
    }
	@Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(LOG_TAG, "connection failed: " + result.getErrorCode());
        // Clearing the flag lets a later startListening try again, and onFinish lets the caller
        // end its searching state.
        _isListening = false;
        _listener.onFinish();
    }
}
