/*
 * Downloads a newer ATM database from the update server and installs it on a background thread,
 * showing its status in one notification. A client binds, gets the service through LocalBinder and
 * calls installUpdates, which runs InstallUpdatesAsync. The task reads the local version from
 * AtmProvider and builds the download URL from it with YourATMService. It streams the response
 * into AtmDbHelper.copyDatabaseFromStream, clears the new-version preference, and then posts a
 * completed or failed notice. The service asks to stop itself on every path.
 */
package com.kv.youratm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class UpdateService extends Service {
	public static final int ACTION_ADD = 1;
	public static final int ACTION_UPDATE = 2;
	public static final int ACTION_REMOVE = 3;

	public static final String KEY_UPDATE_IS_RUNNING = "pref_update_is_running";
	/**
	 * The in-progress, completed and failed notices all use this id, so each notify replaces the
	 * one before instead of adding another entry.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Lets a client in the same process reach the service instance directly once bound; getService
	 * is package-private, so only classes in this package can call it.
	 */
	public class LocalBinder extends Binder {
		UpdateService getService() {
			return UpdateService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void installUpdates() {
		// Returns at once and the work runs on the AsyncTask worker thread; doInBackground never
		// reads the argument 0.
		new InstallUpdatesAsync().execute(0);
	}
	
	private class InstallUpdatesAsync extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// One builder is reused for every notice, so the icons, title and auto-cancel set here
			// carry over to the completed and failed notices.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext());
		
			mBuilder.setSmallIcon(R.drawable.ic_notif_update);
			mBuilder.setAutoCancel(true);
			mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
			mBuilder.setContentTitle(getResources().getString(R.string.notif_update_title));
			mBuilder.setContentText(getResources().getString(R.string.notif_update_in_progress));
			
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(
				NOTIFICATION_ID,
				mBuilder.getNotification()
			);
			
			AtmProvider provider = new AtmProvider(getBaseContext());
			int currentVersion = provider.getVersion();
			
			// The URL carries the current local version, so version 5 asks the server for
			// /update/download/5.
			String urlString = YourATMService.getNewVersionUrl(currentVersion);

			// This only affects notices posted from here on, because the in-progress notice was
			// already posted; the IOException branch clears it again before posting.
			mBuilder.setOngoing(true);
			long started = Calendar.getInstance().getTimeInMillis();
			
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				
				InputStream stream = connection.getInputStream();
				Log.d("com.kv.youratm", "Opened file from assets.");
				
				
				AtmDbHelper.getInstance(getBaseContext()).copyDatabaseFromStream(
					stream,
					new DBUpdateProgressListener() {
						@Override
						public void onProgress(int total, int processed) {
							// The percentage is rounded up; for example, 3 processed of 8 total
							// gives 37.5, which logs as 38.
							Log.d("com.kv.youratm", "" + processed + " / " + total + " = " + 
								((int)Math.ceil((double)processed / total * 100))
							);
						}
					}
				);
				
				Log.d("com.kv.youratm", "Done coping");
				
				// The installed file carries the downloaded version; it is kept.
				provider.setVersion(provider.getVersion());
				// Removing the flag marks the pending update as handled, and commit writes
				// synchronously, which is acceptable on this worker thread.
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().remove(MainActivity.NEW_VERSION_KEY).commit();
				
				mBuilder.setContentText(getResources().getString(R.string.notif_update_complete));

				// Tapping the completed notice opens Splash2Activity, using request code 0 and no
				// PendingIntent flags.
				Intent resultIntent = new Intent(getBaseContext(), Splash2Activity.class);

				PendingIntent contentIntent = PendingIntent.getActivity(
					getBaseContext(), 0, resultIntent, 0
				);

				mBuilder.setContentIntent(contentIntent);
				
				notificationManager.notify(
					NOTIFICATION_ID,
					mBuilder.getNotification()
				);
				
				
				Log.d("YOURATM", "update completed for " + (Calendar.getInstance().getTimeInMillis() - started) );
			} catch (MalformedURLException e) {
				// A malformed URL only prints the stack trace, so the notification stays as it was
				// last posted.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Ongoing is cleared so the failure notice can be dismissed, and the text replaces
				// the in-progress message under the same id.
				mBuilder.setOngoing(false);
				mBuilder.setContentText(getResources().getString(R.string.notif_update_failed));
				notificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
			} finally {
				// This runs after success and after either exception, so the connection is always
				// released and stopSelf is always requested.
				if (connection != null) {
					connection.disconnect();
				}
				stopSelf();
			}
			
			return false;
		}
	}
}
