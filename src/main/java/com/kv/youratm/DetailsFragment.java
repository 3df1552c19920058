/*
 * Lets every details panel share one way of showing itself. onCreateView records the parent
 * container and leaves inflation to the subclass. slideIn is called after the subclass has filled
 * in its model: it writes the rounded distance from the provider's current location to
 * getModelLocation, then animates the recorded container. setCurrentLocationProvider must be
 * called before slideIn for a distance to appear; without it only the slide runs.
 */
package com.kv.youratm;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the panels shown under the map: the subclass inflates the view and names the model's
 * location; slideIn shows the distance to it and slides the panel's frame in from the bottom.
 */
public abstract class DetailsFragment extends Fragment {

	private CurrentLocationProvider mCurrentLocationProvider;
	protected View mContainer;

	protected abstract View inflate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract Location getModelLocation();

	public void setCurrentLocationProvider(CurrentLocationProvider provider) {
		mCurrentLocationProvider = provider;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent container is kept rather than the inflated view, so slideIn moves the whole
		// frame the panel sits in.
		mContainer = container;
		return inflate(inflater, container, savedInstanceState);
	}

	/**
	 * Called by the subclass once its model is shown. Without a known current location the
	 * distance stays empty.
	 */
	protected void slideIn() {
		Location current = mCurrentLocationProvider == null ? null
				: mCurrentLocationProvider.getCurrentLocation();
		if (current != null) {
			TextView tvDistance = (TextView) getView().findViewById(R.id.distance);
			// Math.round of distanceTo gives whole metres for txt_distance, e.g. 131.6 m becomes
			// 132 ("132 m away"); getView must already exist, so slideIn only works after
			// onCreateView.
			tvDistance.setText(String.format(getResources().getString(R.string.txt_distance),
					Math.round(current.distanceTo(getModelLocation()))));
		}
		// Runs whether or not a location was known, so the panel still appears with its distance
		// left empty.
		new AnimationHelper(getActivity()).slideInBottom(mContainer, null);
	}
}
