/*
 * Base fragment for a map filter panel. Subclasses supply the layout, the key for each row and the
 * current filter map, while this class wires up the list, the clear button and the entrance
 * animation. Every row click passes getFilters to mListener.filterDidChange, and the clear button
 * unchecks all rows and passes the result to applyFilters. mContainer is the parent view group
 * given to onCreateView, and onStart slides it in once per fragment instance.
 */
package com.kv.youratm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.HashMap;

public class MapFilterFragment extends Fragment {

	/**
	 * Set through setListener; row clicks call it without a null check, so it must be set before a
	 * row can be tapped.
	 */
	protected MapFilterListener mListener;
	protected HashMap<String, Boolean> mFilters;
	/**
	 * Holds the parent container rather than the inflated view; subclasses search it for the
	 * filter list.
	 */
	protected View mContainer;

	/**
	 * Limits the slide-in animation to the first onStart, so coming back to the fragment does not
	 * replay it.
	 */
	private boolean mFirstStart = true;
	
	public void setListener(MapFilterListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContainer = container;
		// The subclass layout must contain listview_filters and filters_button_clear, since both
		// are used below without null checks.
		View v = inflateView(inflater, container, savedInstanceState);
		
		final ListView lv = (ListView)v.findViewById(R.id.listview_filters);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				mListener.filterDidChange(getFilters());
			}
		});
		
		
		Button btnClearAll = (Button)v.findViewById(R.id.filters_button_clear);
		btnClearAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View sender) {
				SparseBooleanArray checked = lv.getCheckedItemPositions();
				// entries are keyed by list position, so uncheck by key
				for (int i = 0; i < checked.size(); i++) {
					lv.setItemChecked(checked.keyAt(i), false);
				}
				
				// Unlike a row click, clearing reports through applyFilters and checks the
				// listener for null first.
				if ( mListener != null )
				{
					mListener.applyFilters(getFilters());
				}
			}
		});

		// Returning true consumes touches that no child handles, so they do not fall through to
		// views behind the panel.
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		return v;
	}
	
	/**
	 * Hook for the subclass layout; the base returns null.
	 */
	protected View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return null;		
	}
	
	/**
	 * Maps a row position to its filter key; the base has no rows and returns null.
	 */
	protected String getKeyForFilterIndex(int idx)
	{
		return null;
	}
	
	
	/**
	 * Subclasses build the filter map from the list's checked rows; the base returns null.
	 */
	public HashMap<String, Boolean> getFilters()
	{
		return null;
	}
		
	@Override
	public void onStart()
	{
		Log.d("com.kv.youratm", "MapFilterFragment start...");
		super.onStart();
		if ( mFirstStart )
		{
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_slide_down);
			// The container is made visible before the animation starts so the slide can be seen.
			mContainer.setVisibility(View.VISIBLE);
			mContainer.startAnimation(anim);
			Log.d("com.kv.youratm", "MapFilterFragment started");
			mFirstStart = false;
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
