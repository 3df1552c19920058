/*
 * Shows one branch's bank, name and address in the details layout and, when a phone number is
 * present, turns the phone button into a dial shortcut. setModel must be called before onStart,
 * because onStart fills the views and calls slideIn only when a branch is set. getModelLocation
 * reads the same branch to build a Location, so it also needs the model.
 */
package com.kv.youratm;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class BranchDetailsFragment extends DetailsFragment {

	/**
	 * Set only through setModel; while it is null, onStart leaves the views untouched and skips
	 * slideIn.
	 */
	private Branch mBranch;
	
	public void setModel(Branch branch)
	{
		mBranch = branch;
	}
	
	
	@Override
	protected View inflate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_details_branch, container, false);
	}
	
	@Override
	public Location getModelLocation() 
	{
		// Requires setModel to have run first, since mBranch is read here without a null check.
		Location loc = new Location("");
		loc.setLatitude(mBranch.mLat);
		loc.setLongitude(mBranch.mLng);
		return loc;
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		if ( mBranch != null )
		{
			TextView address = (TextView)getView().findViewById(R.id.address);
			TextView title = (TextView)getView().findViewById(R.id.title);
			TextView name = (TextView)getView().findViewById(R.id.name);
			
			Button phone = (Button)getView().findViewById(R.id.phone);
			
			
			title.setText(mBranch.mBank);
			// Wraps the branch name in parentheses, e.g. a name of Center shows as (Center).
			name.setText(String.format("(%s)", mBranch.mName));
			address.setText(mBranch.mAddress);
			
			// Both a null number and an empty number hide the button instead of showing a bare
			// call label.
			if ( mBranch.mPhone != null && !mBranch.mPhone.equals(""))
			{
				String callTxt = getResources().getString(R.string.btn_call);
				// The label is the localized call text, one space, then the number.
				String txt = String.format("%s %s", callTxt, mBranch.mPhone);
				Log.d("com.kv.youratm", "text: " + txt);
				
				phone.setText(txt);
				phone.setSoundEffectsEnabled(true);
				phone.setOnClickListener(new Button.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// ACTION_DIAL opens the dialer with the number filled in rather than
						// placing the call itself.
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
				        callIntent.setData(Uri.parse("tel:" + mBranch.mPhone));
				        startActivity(callIntent);
					}
				});
			}
			else
			{
				phone.setVisibility(View.GONE);
			}
			
			
			// The slide-in runs only on the path where a branch was shown.
			slideIn();
		}
	}
}
