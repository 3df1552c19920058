/*
 * Splash screen that prepares the local ATM database before opening MainActivity. onCreate picks
 * one of two background tasks. With EXTRA_IS_UPDATE in the intent it downloads a new database
 * through a URL from YourATMService; otherwise it copies the bundled asset only when AtmDbHelper
 * reports that an install is needed. Both tasks publish copy progress as a percentage to the
 * progress bar. Both end in finishInstalling, which shows the done text and starts MainActivity no
 * sooner than one second after the task began.
 */
package com.kv.youratm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class Splash2Activity extends Activity {

	/**
	 * Intent extra key that switches this screen from the first install to a downloaded update.
	 */
	public static final String EXTRA_IS_UPDATE = "__EXTRA_IS_UPDATE__";
	
	private ProgressBar mProgressBar;
	private TextView mTextView;
	
	protected UpdateService mService;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash2);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar_splash);
		mProgressBar.setVisibility(View.VISIBLE);
		
		mTextView = (TextView)findViewById(R.id.textview_splash);
		mTextView.setText(R.string.txt_splash_install);
		
		Bundle bundle = getIntent().getExtras();
		
		// Only the key's presence is checked, so any value, even false, selects the update path.
		if ( bundle != null && bundle.containsKey(EXTRA_IS_UPDATE) )
		{
			InstallUpdatesAsync task = new InstallUpdatesAsync();
			// The argument 0 is ignored by both tasks.
			task.execute(0);
		}
		else
		{
			InstallAsync task = new InstallAsync();
			task.execute(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.splash2, menu);
		return true;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private class InstallAsync extends AsyncTask<Integer, Integer, Boolean>
	{
		
		/**
		 * Set at the start of doInBackground and read in onPostExecute, which runs afterwards, to
		 * enforce the minimum display time.
		 */
		private long mStartedAt;
		@Override
		protected Boolean doInBackground(Integer... params) {
			
			mStartedAt = (Calendar.getInstance()).getTimeInMillis();
			
			// When no install is needed the task returns false, which hides the bar and text but
			// still moves on to MainActivity.
			boolean needsInstall = AtmDbHelper.getInstance(getBaseContext()).needsDbInstall();
			Log.d("com.kv.youratm", "needs instal - " + needsInstall);
			if ( needsInstall )
			{
				try {
					// The asset is opened under the same name as the database file.
					AssetManager assets = getBaseContext().getAssets();
					InputStream in = assets.open(AtmDbHelper.DATABASE_NAME);
					Log.d("com.kv.youratm", "Opened file from assets.");
					AtmDbHelper.getInstance(getBaseContext()).copyDatabaseFromStream(in, new DBUpdateProgressListener() {
 
						@Override
						public void onProgress(int max, int progress) {
							// Converts copy progress to a rounded-up percentage, e.g. 1 of 3 gives
							// ceil(33.3) = 34; publishProgress hands it to onProgressUpdate on the
							// UI thread.
							publishProgress((int)Math.ceil(((double)progress/max)*100)); 
						}
					});
					Log.d("com.kv.youratm", "Done coping");
					return true;
				} catch (IOException e) {
					Log.d("com.kv.youratm", "err: " + e.getMessage());
					e.printStackTrace();
				}
			}			
			
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// false covers both no install needed and a failed copy; either way only the bar and
			// text are hidden before continuing.
			if ( !result ) 
			{
				mProgressBar.setVisibility(View.GONE);
				mTextView.setVisibility(View.GONE);
			}
			
			finishInstalling(mStartedAt);
		}
	}
	
	private class InstallUpdatesAsync extends AsyncTask<Integer, Integer, Boolean>
	{

		private long mStartedAt;
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if ( !result )
			{
				mProgressBar.setVisibility(View.GONE);
				mTextView.setVisibility(View.GONE);
			}
			
			finishInstalling(mStartedAt);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressBar.setProgress(values[0]);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			mStartedAt = (Calendar.getInstance()).getTimeInMillis();
			Log.d("com.kv.youratm", "InstallUpdatesAsync started...");
			AtmProvider provider = new AtmProvider(getBaseContext());
			
			// The download URL is built from the installed database version through
			// YourATMService.getNewVersionUrl.
			int currentVersion = provider.getVersion(); 
			String urlString = YourATMService.getNewVersionUrl(currentVersion);
			// A separate timer used only for the completion log line.
			long started = (Calendar.getInstance()).getTimeInMillis();
			
			HttpURLConnection conn = null;
		    try {
		    	URL url = new URL(urlString);
	            conn = (HttpURLConnection)url.openConnection();
	            // Enables input, and connect opens the request before the response stream is read.
	            conn.setDoInput(true);
	            conn.connect();
	            Log.d("com.kv.youratm", "downloading...");
	            InputStream in = conn.getInputStream();
				Log.d("com.kv.youratm", "Opened file from assets.");
				AtmDbHelper.getInstance(getBaseContext()).copyDatabaseFromStream(in, new DBUpdateProgressListener() 
				{
					@Override
					public void onProgress(int max, int progress) {
						publishProgress((int)Math.ceil(((double)progress/max)*100)); 
					}
				});
				Log.d("com.kv.youratm", "Done coping");
				// NEW_VERSION_KEY is removed only after a successful copy, so a failed download
				// leaves it set.
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().remove(MainActivity.NEW_VERSION_KEY).commit();
				Log.d("YOURATM", "update completed for " + ((Calendar.getInstance()).getTimeInMillis() - started));
				return true;
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("com.kv.youratm", "MalformedURLException " + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("com.kv.youratm", "ui ex " + e.getMessage());
			} finally {
				// Runs on success and on both exception paths, so the connection is always
				// released; the exceptions fall through to return false.
				if ( conn != null )
				{
					conn.disconnect();
				}
				Log.d("com.kv.youratm", "updates finished");
			}
			
			return false;
			
		}
		
	}
	
	private void finishInstalling(long startedAt)
	{
		// The bar is set to 100 even when the task returned false and the bar is hidden.
		mProgressBar.setProgress(100);
		mTextView.setText(R.string.txt_splash_done);
				
		// Waits out the rest of one second from when the task began, e.g. 300 ms of work leaves
		// 700 ms; 1500 ms gives a negative value, which is clamped to 0.
		long duration = 1000 - ((Calendar.getInstance()).getTimeInMillis() - startedAt);
		duration = Math.max(0, duration);
		
		// With no time left, MainActivity starts at once instead of through a zero delay.
		if ( duration > 0 )
		{
			// Created in onPostExecute on the UI thread, so the delayed runnable runs on the main
			// looper.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
			        startActivity(intent);
				}
			}, duration);
		}
		else
		{
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
	        startActivity(intent);
		}
	}
}
