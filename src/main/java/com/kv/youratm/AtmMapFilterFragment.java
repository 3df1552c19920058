/*
 * Filter panel whose two-item multiple-choice list maps fixed positions to keys: position 0 is
 * deposit and position 1 is 24h. onStart fills the list and restores the checks from the
 * listener's applied filters. getFilters reads the checked positions back into a map that always
 * holds both keys.
 */
package com.kv.youratm;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.HashMap;

public class AtmMapFilterFragment extends MapFilterFragment {
	
	public static final String FILTER_DEPOSIT = "deposit";
	public static final String FILTER_24H = "24h";
	
	@Override
	protected View inflateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_filters, container, false);
	}

	@Override
	public HashMap<String, Boolean> getFilters() {
		HashMap<String, Boolean> f = new HashMap<String, Boolean>();
		ListView lv = (ListView) mContainer.findViewById(R.id.listview_filters);
		SparseBooleanArray checked = lv.getCheckedItemPositions();
		
		// SparseBooleanArray.get gives false for a position never checked, so both entries are
		// always present.
		f.put(FILTER_DEPOSIT, checked.get(0));
		f.put(FILTER_24H, checked.get(1));
				
		return f;
	}
	
	@Override
	protected String getKeyForFilterIndex(int index) {
		// Any index other than 0 or 1 yields null.
		if (index == 0)
			return FILTER_DEPOSIT;
		if (index == 1)
			return FILTER_24H;
		return null;
	};
	
	@Override
	public void onStart() {
		super.onStart();
		ListView lv = (ListView) mContainer.findViewById(R.id.listview_filters);
		
		// The order of these strings must match the position-to-key mapping used in getFilters and
		// getKeyForFilterIndex.
		ArrayAdapter<String>adapter = new ArrayAdapter<String>(getActivity(), 
			    android.R.layout.simple_list_item_multiple_choice, 
			    new String[] {getResources().getString(R.string.txt_filter_deposit), getResources().getString(R.string.txt_filter_24h)}); 

		lv.setAdapter(adapter);

		HashMap<String, Boolean> applied = null;
		if (mListener != null) {
			applied = mListener.getAppliedFilters();
        }
        
        // Without a listener or applied filters, both items stay unchecked.
        if (applied != null) {
			// A key absent from the map leaves its item unchecked.
			lv.setItemChecked(0, applied.containsKey(FILTER_DEPOSIT) && applied.get(FILTER_DEPOSIT));
			lv.setItemChecked(1, applied.containsKey(FILTER_24H) && applied.get(FILTER_24H));
        }
	}
}
