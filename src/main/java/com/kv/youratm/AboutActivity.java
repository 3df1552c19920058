/*
 * Shows three values: the app's version name, the Google Play services open-source license text in
 * a scrollable view, and the version stored in the local ATM database. The database version is
 * read off the main thread by GetDbVersion, which writes it into mDbVersionTextView in
 * onPostExecute. That field must therefore be assigned before the task is started.
 */
package com.kv.youratm;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class AboutActivity extends Activity {

	TextView mDbVersionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setupActionBar();

		TextView tvVer = (TextView)findViewById(R.id.tv_version);

		PackageManager manager = this.getPackageManager();
		// If the package lookup fails, the stack trace is printed and the version view keeps
		// whatever text the layout gave it.
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			tvVer.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TextView tvLegal = (TextView)findViewById(R.id.tv_legal);
		tvLegal.setMovementMethod(new ScrollingMovementMethod());
		tvLegal.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));

		mDbVersionTextView = (TextView) findViewById(R.id.tv_dbversion);

		// The argument 0 is passed but doInBackground does not read it.
		new GetDbVersion().execute(0);
	}

	private void setupActionBar() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button navigates up to the parent activity within the same task.
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class GetDbVersion extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... arg0) {
			Integer res = null;
			try {
				AtmProvider ap = new AtmProvider(getBaseContext());
				res = ap.getVersion();
			} catch (Exception ex) {
				Log.e("com.kv.youratm", "err: " + ex.getMessage());
				// Any failure to open or read the database shows 1, the same value getVersion
				// returns when the sys table has no version row.
				res = 1;
			}
			return res;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mDbVersionTextView.setText(result.toString());
		}
	}
}
