/*
 * Supplies the single weekend filter for the map filter panel on top of MapFilterFragment. onStart
 * fills the list with one checkable row and restores its state from the listener's applied
 * filters. getFilters reads row 0 back into a map keyed by FILTER_WEEKEND, which the base class
 * passes to the listener on each row click.
 */
package com.kv.youratm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;

public class BranchMapFilterFragment extends MapFilterFragment {

	public static final String FILTER_WEEKEND = "weekend";
	
	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_filters, container, false);
	}
	
	@Override
	public HashMap<String, Boolean> getFilters() {
		HashMap<String, Boolean> f = new HashMap<String, Boolean>();
		// The list is found through mContainer, the parent view group saved by the base class in
		// onCreateView.
		ListView lv = (ListView)mContainer.findViewById(R.id.listview_filters);
		
		// SparseBooleanArray.get returns false for a position never touched, so the map always
		// holds a value for the key.
		f.put(FILTER_WEEKEND, lv.getCheckedItemPositions().get(0));
		
		return f;
	}
	
	@Override
	protected String getKeyForFilterIndex(int idx) {
		// Only row 0 has a key; every other index maps to null.
		return idx == 0 ? FILTER_WEEKEND : null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		ListView lv = (ListView)mContainer.findViewById(R.id.listview_filters);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_multiple_choice,
				new String[]{ getResources().getString(R.string.txt_filter_weekend) });
		
		lv.setAdapter(adapter);
		
		HashMap<String, Boolean> applied = null;
		if ( mListener != null )
		{
			applied = mListener.getAppliedFilters();
		}

		if ( applied != null )
		{
			// The containsKey test avoids unboxing a missing entry; when the weekend key was never
			// applied, the row stays unchecked.
			lv.setItemChecked(0, applied.containsKey(FILTER_WEEKEND) && applied.get(FILTER_WEEKEND));
		}
	}
}
