/*
 * Details panel for one ATM, built on DetailsFragment. setModel must be called before onStart,
 * which fills the title and address, slides the panel in, and starts GetOutOfServiceReports to
 * fetch the report count from YourATMService. The report button sends an analytics event and opens
 * a single-choice dialog; confirming runs ReportAtm with the ATM id and the chosen index. onStop
 * cancels a count task that is still running.
 */
package com.kv.youratm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AtmDetailsFragment extends DetailsFragment{
	
	/**
	 * While this is null, onStart shows nothing and starts no task.
	 */
	private Atm mAtm;
	/**
	 * Position chosen in R.array.report_types; the dialog's list listener writes it and its
	 * positive button reads it.
	 */
	private int mReportAction;
	/**
	 * Kept so that onStop can cancel the request if it is still running.
	 */
	private GetOutOfServiceReports mGetOoSReportsTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	 @Override
	 protected View inflate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 return inflater.inflate(R.layout.activity_view_atm, container, false);
	 }
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class builds the view, so the layout returned by inflate must contain
		// btnReportOoS.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		Button btn = (Button) v.findViewById(R.id.btnReportOoS);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(MapBuilder.createEvent("ui_action", 	   // Event category (required)
		                 "button_press",  // Event action (required)
		                 "report_atm",   // Event label
		                 null)            // Event value
		                 .build());
				showReportOutOfServiceDialog();
			}
		});
		return v;
	}
	
	@Override
	public Location getModelLocation() {
		// Built with an empty provider name only to carry the ATM's coordinates.
		Location loc = new Location("");
		loc.setLatitude(this.mAtm.mLat);
		loc.setLongitude(this.mAtm.mLng);
		return loc;
	}

	@Override
	public void onStart() {
		Log.d("com.kv.youratm", "AtmDetailsFragment start...");
		super.onStart();
        if (mAtm != null) {
			TextView tvAddr = (TextView) getView().findViewById(R.id.address);
			TextView tvTitle = (TextView) getView().findViewById(R.id.title);
			
			tvTitle.setText(mAtm.mBank);
			tvAddr.setText(mAtm.mAddress);
			
			slideIn();
			mGetOoSReportsTask = new GetOutOfServiceReports();
			// The ATM id is the only task parameter.
			mGetOoSReportsTask.execute(mAtm.mID);
		}
        Log.d("com.kv.youratm", "AtmDetailsFragment started");
	}
	
	@Override
	public void onStop() {
		// Only a RUNNING task is cancelled and cleared; a finished task's reference is left in
		// place.
		if (mGetOoSReportsTask != null && mGetOoSReportsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetOoSReportsTask.cancel(true);
			mGetOoSReportsTask = null;
		}
		super.onStop();
	}
	
	public void setModel(Atm atm) {
		mAtm = atm;
	}
	
	
	/**
	 * The list opens with item 0 checked, and mReportAction starts from it; a tap on an item changes it.
	 */
	private void showReportOutOfServiceDialog() {
		mReportAction = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(R.string.title_report)
			.setSingleChoiceItems(R.array.report_types, 0, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped item's position in report_types.
					mReportAction = which;
				}
			})
			.setPositiveButton(R.string.btn_report, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					(new ReportAtm()).execute(mAtm.mID, mReportAction);
				}
			})
			.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setCancelable(true)
		;
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Helper class to send id of the atm to the API and receive amount of signals about it
	 *
	 */
	class GetOutOfServiceReports extends AsyncTask<Integer, Integer, Integer>  {
		
		
		public GetOutOfServiceReports() {
		}
		
		@Override
		protected Integer doInBackground(Integer... arg) {
			// Only the first parameter is read.
			Integer atmID = arg[0];
			Log.d("com.kv.youratm", "GetOutOfServiceReports started with "+atmID);
			YourATMService svc = new YourATMService(PreferenceManager.getDefaultSharedPreferences(getActivity()));
			return svc.getOutOfServiceReports(atmID);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Log.d("com.kv.youratm", "GetOutOfServiceReports done "+result);
			// Once the count arrives, the progress bar is hidden and the text is shown in its
			// place.
			ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progressBarOoSReports);
			pb.setVisibility(View.GONE);
			
			TextView tv = (TextView) getView().findViewById(R.id.signalsTextView);
			tv.setVisibility(View.VISIBLE);
			// The count picks the wording: 0 and 1 have their own strings, and anything else, such
			// as 5, becomes "5 " followed by the many-signals text.
			switch (result) {
				case 0:
					tv.setText(R.string.txt_no_signals);					
					break;
				case 1:
					tv.setText(R.string.txt_1_signal);					
					break;
				default:
					tv.setText(String.format("%d %s", result, getResources().getString(R.string.txt_many_signal)));
					break;
			}
		}
	}
	
	/**
	 * Takes two parameters, the ATM id first and then the report type index, and returns what
	 * YourATMService.sendReport returns.
	 */
	class ReportAtm extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			Integer atm = params[0];
			Integer action = params[1];
			
			YourATMService svc = new YourATMService(PreferenceManager.getDefaultSharedPreferences(getActivity()));
			return svc.sendReport(atm, action);
		}
		
	}
}
