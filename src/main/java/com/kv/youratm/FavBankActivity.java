/*
 * Lets the user tick favourite banks in a checkable list and keeps the choice in shared
 * preferences under PREF_FAV_BANK as semicolon-separated bank IDs. onCreate pairs row i of
 * bank_names with entry i of bank_ids, so the two resource arrays must keep the same length and
 * order. Each click rebuilds the whole string from the currently checked rows and commits it. The
 * settings screen opens this activity through the same key.
 */
package com.kv.youratm;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashSet;

public class FavBankActivity extends ListActivity {

	/**
	 * The stored value looks like 3;7; an unset preference is read as "0".
	 */
	public final static String PREF_FAV_BANK = "pref_bank";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav_bank);
		
		String[] banks = getResources().getStringArray(R.array.bank_names);
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, banks);
		
		setListAdapter(aa);
		
		String[] bankIDs = getResources().getStringArray(R.array.bank_ids);
		
		HashSet<String> favBanks = new HashSet<String>();
		
		// With nothing saved, the default "0" is used as the ID list, so only a bank whose ID is
		// "0" starts checked.
		for (String id : PreferenceManager.getDefaultSharedPreferences(this)
							.getString(PREF_FAV_BANK, "0")
								.split(";"))
		{
			favBanks.add(id);
		}
		
		// Checks are set by position, so row i in the list stands for bankIDs[i].
		for (int i = 0; i < bankIDs.length; i++) {
			if ( favBanks.contains(bankIDs[i]) )
			{
				getListView().setItemChecked(i, true);
			}
			else
			{
				getListView().setItemChecked(i, false);
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		ArrayList<Integer> favBanks = new ArrayList<Integer>();
		
		String[] bankIDs = getResources().getStringArray(R.array.bank_ids);
		
		Log.d("com.kv.youratm", "li clicked " + v + ", " + position + ", " + id);
		
		// The list toggles the clicked row before this callback runs, so the positions read here
		// already include the new state.
		SparseBooleanArray checked = l.getCheckedItemPositions();
		// entries are keyed by list position, so walk them by index
		for (int i = 0; i < checked.size(); i++) {
			// Unchecked rows can remain in the array with a false value, so each value must be
			// tested.
			if ( checked.valueAt(i) )
			{
				// Each ID goes through Integer.parseInt, so a non-numeric entry in bank_ids throws
				// NumberFormatException here.
				favBanks.add(Integer.parseInt(bankIDs[checked.keyAt(i)]));
			}
		}
		
		// Joins the IDs with ";" and no trailing separator, e.g. [3, 7] becomes 3;7; with nothing
		// checked it stores an empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < favBanks.size(); i++) {
			sb.append(favBanks.get(i));
			if ( i < favBanks.size() - 1 )
			{
				sb.append(";");
			}
		}
		
		// commit writes synchronously, so the value is saved before the click handler returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_FAV_BANK, sb.toString()).commit();
	}
}
