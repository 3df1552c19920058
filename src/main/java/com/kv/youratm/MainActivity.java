/*
 * Shows ATMs or bank branches near a pivot location on a Google Map, with one action-bar tab for
 * each mode. The pivot comes from launch extras, from device location updates or, in custom mode,
 * from the map camera centre. setPivot cancels any running load and starts LoadAtms or
 * LoadBranches, which query AtmProvider off the main thread and then reconcile the map markers on
 * the main thread. mAtms maps each marker id to its Atm or Branch, so taps can open a details
 * panel and recolour pins. Each mode keeps its own filter map, set through the MapFilterListener
 * callbacks, and every filter change starts a new load.
 */
package com.kv.youratm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements
		LocationUpdateListener, MapFilterListener {

	static final String LOG_TAG = "com.kv.youratm";

	/**
	 * Every marker added by a load, in insertion order; onPostExecute removes dropped markers from
	 * the map but not from this list, so any lookup must go through mAtms.
	 */
	private ArrayList<Marker> mMarkers;
	/**
	 * Marker id to the Atm (or Branch, in branch mode) it shows; an entry exists only while its
	 * marker is live on the map, which is why callers check containsKey before get.
	 */
	private HashMap<String, Atm> mAtms;

	private Location mCurrentLocation;
	/**
	 * Map camera centre, used as the pivot instead of mCurrentLocation while mCustomMode is set.
	 */
	private Location mCustomLocation;

	/**
	 * Last tapped marker, kept so its pin can be switched back to the closed icon on the next tap.
	 */
	private Marker mPreviousMarker;
	private Atm mSelectedAtm;

	private GoogleMap mMap;

	private String mSearchAddress;

	private LocationManager mLocationManager;
	private LocationProvider mLocProvider;

	private AlertDialog mInitSettingsDialog;

	private AlertDialog mUpdatesDialog;

	private float mSearchDistance;

	static final float LOC_CHANGE_THRESHOLD = 10;

	/**
	 * Minimum gap between update checks, in milliseconds: 1000 * 60 = 60000, one minute.
	 */
	static final long MIN_TIME_BETWEEN_CHECK_FOR_UPDATE = 1000*60;

	private ImageView mAdView;

	/**
	 * Preference key holding a persisted "newer version exists" flag, so later checks show the
	 * dialog without querying the service again.
	 */
	static final String NEW_VERSION_KEY = "__YOURATM_NEW_VERSION_AVAILABLE__";

	private CheckForUpdates mTaskCheckForUpdates;

	private LoadAtms mTaskLoadAtms;

	private LoadBranches mTaskLoadBranches;

	private AlertDialog mNoLocEnabled;

	/**
	 * Null until a filter fragment reports filters; null means nothing is filtered out.
	 */
	private HashMap<String, Boolean> atmFilters;

	private HashMap<String, Boolean> branchFilters;

	private View mFilterIndicator;
	
	/**
	 * 0 means no update check has run yet; setPivot uses this as its trigger for the first check.
	 */
	private long mLastCheckForUpdate = 0;
	private TextView mFilterIndicatorText;
	
	private AnimationHelper animationHelper;

	
	/**
	 * True on the ATM tab, false on the branch tab; it picks the load task, filter map, pin
	 * drawables and details fragment.
	 */
	private boolean mAtmsMode = true;

	
	private boolean mUseCurrentLocation = true;

	/**
	 * Read by the load tasks on worker threads; readFavoriteBanks swaps in a whole new set, and
	 * volatile makes the new reference visible to them.
	 */
	private volatile HashSet<Integer> mFavoriteBanks = new HashSet<Integer>();

	/**
	 * When true, the pivot follows the map camera; onLocationUpdate sets it after the first fix,
	 * and the my-location button clears it.
	 */
	private boolean mCustomMode = false;

	/**
	 * Makes the first finished load zoom the camera to level 14 on the current location, whatever
	 * the mode.
	 */
	private boolean mIsFirstLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.animationHelper = new AnimationHelper(this);
		setContentView(R.layout.activity_main);
		mFilterIndicatorText = (TextView) findViewById(R.id.textViewFilterIndicator);
		mFilterIndicator = findViewById(R.id.frame_filters);
		mFilterIndicator.setSoundEffectsEnabled(true);
		// Tapping the filter indicator fades it out and only then opens the filter panel;
		// hideFilters fades it back in when the panel closes.
		mFilterIndicator.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				animationHelper.fadeOut(mFilterIndicator, new AnimationCallback() {
					@Override
					public void onAnimationFinished() {
						showFilters();				
					}
				});
			}
		});
		
		mMarkers = new ArrayList<Marker>();
		mAtms = new HashMap<String, Atm>();

		mMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition pos) {
				// In custom mode every camera move makes the new centre the pivot, so panning the
				// map reloads what is shown around it.
				if (mCustomMode) {
					Location loc = new Location("");
					loc.setLatitude(pos.target.latitude);
					loc.setLongitude(pos.target.longitude);
					mCustomLocation = loc;

					setPivot(loc);
				}			
			}
		});
		// A tap on empty map closes whichever panels are visible; the fragment and visibility
		// checks avoid animating a frame that is already hidden.
		mMap.setOnMapClickListener(new OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				DetailsFragment frag = (DetailsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_undermap);
				View frame = findViewById(R.id.frame_undermap);
				if (frag != null && frame.getVisibility() == View.VISIBLE) {
					hideInfoFrame(frame);
				}
				MapFilterFragment filter = (MapFilterFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_abovemap);
				View fframe = findViewById(R.id.frame_abovemap);
				if (filter != null && fframe.getVisibility() == View.VISIBLE) {
					hideFilters(fframe);
				}

			}
		});
		
		mMap.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListener() {
			@Override
			public boolean onMyLocationButtonClick() {
				// Leaves custom mode, reloads around the last device fix and restarts updates;
				// returning false lets the map run its own my-location behaviour too.
				mCustomMode = false;
		    	setPivot(mCurrentLocation);
		    	mLocProvider.startListening();
				return false;
			}
		});		

		final MainActivity activity = this;
		mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				MapFilterFragment filter = (MapFilterFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_abovemap);
				View frame = findViewById(R.id.frame_abovemap);
				if (filter != null && frame.getVisibility() == View.VISIBLE) {
					hideFilters(frame);
				}

				// Logs the tap as an analytics event before any UI change.
				EasyTracker
						.getInstance(activity)
						.send(MapBuilder
								.createEvent("ui_action", "marker_tap",
										"atm_details", null).build());

				// The previous marker may have been removed by a later reload, in which case its
				// id is no longer in mAtms and its icon is left alone.
				if (mPreviousMarker != null
						&& mAtms.containsKey(mPreviousMarker.getId())) {
					mPreviousMarker.setIcon(BitmapDescriptorFactory
							.fromResource(closedPin(mAtms.get(mPreviousMarker.getId()))));
				}
				mPreviousMarker = marker;

				// Markers without an mAtms entry get no details panel.
				if (mAtms.containsKey(marker.getId())) {
					Atm atm = mAtms.get(marker.getId());
					mSelectedAtm = atm;

					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();

					// The selected pin uses the open drawable; the choice mirrors closedPin: green
					// for a favourite bank, the "_b" variant in branch mode.
					marker.setIcon(BitmapDescriptorFactory
							.fromResource(mFavoriteBanks
									.contains(atm.mBankId) ? (mAtmsMode ? R.drawable.ic_pin_green	: R.drawable.ic_pin_b_green)
									: (mAtmsMode ? R.drawable.ic_pin : R.drawable.ic_pin_b)));

					DetailsFragment details;
					if (mAtmsMode) {
						details = new AtmDetailsFragment();
						((AtmDetailsFragment) details).setModel(atm);
					} else {
						details = new BranchDetailsFragment();
						((BranchDetailsFragment) details).setModel((Branch)atm);
						
					}
					// The details fragment asks for the location when it needs it, so it sees
					// later fixes rather than a copy taken at tap time.
					details.setCurrentLocationProvider(new CurrentLocationProvider() {	
						@Override
						public Location getCurrentLocation() {
							return mCurrentLocation;
						}
					});
					ft.replace(R.id.frame_undermap, details);
					ft.commit();
				}

				// Returning false leaves the map's default marker handling in place after this
				// one.
				return false;
			}
		});

		mMap.setMyLocationEnabled(true);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// This activity receives the fixes through onLocationUpdate; listening is started in
		// onResume and stopped in onPause.
		mLocProvider = new LocationProvider(this, this);

		// The search distance is needed before onResume when the extras start a load here.
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mSearchDistance = Float.parseFloat(sharedPrefs.getString("pref_distance", "2000"));

		// A launch carrying address coordinates loads around that address straight away, before
		// any device fix; mAtmsMode is still true and atmFilters still null here, so it is an
		// unfiltered ATM load.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCurrentLocation = new Location("");
			mCurrentLocation.setLatitude(extras.getDouble("address_lat"));
			mCurrentLocation.setLongitude(extras.getDouble("address_lng"));

			mSearchAddress = extras.getString("address_text");
			
			mUseCurrentLocation = false;
			
			setPivot(mCurrentLocation);
		}

		// Needed before the prompt check below, which looks at the favourites just read.
		readFavoriteBanks(sharedPrefs);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		boolean shouldPrompt = sharedPrefs.getBoolean(
				"pref_should_prompt_for_setup", true);
		
		// The preference defaults to "0", which reads as the set {0}, so both an empty set and
		// that default count as no favourites chosen; declining the prompt turns it off for good.
		if ((mFavoriteBanks.size() == 0 || mFavoriteBanks.contains(0)) && shouldPrompt) {
			displayHint();
		}

	    final ActionBar bar = getSupportActionBar();
	    bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    
	    ActionBar.Tab tabAtms = bar.newTab().setText(R.string.tab_atms);
	    ActionBar.Tab tabBranches = bar.newTab().setText(R.string.tab_branches);
	    
	    // Leaving a tab closes both panels; entering one switches mode, reloads around the active
	    // pivot and shows that mode's active-filter count.
	    tabAtms.setTabListener(new TabListener() {

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {

				MapFilterFragment filter = (MapFilterFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_abovemap);
				View frame = findViewById(R.id.frame_abovemap);
				if (filter != null && frame.getVisibility() == View.VISIBLE) {
					hideFilters(frame);
				}
				DetailsFragment frag = (DetailsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_undermap);
				View frameUnder = findViewById(R.id.frame_undermap);
				if (frag != null && frameUnder.getVisibility() == View.VISIBLE) {
					hideInfoFrame(frameUnder);
				}

			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
		        mAtmsMode = true;
				setPivot( mCustomMode ? mCustomLocation : mCurrentLocation);
				refreshFilterIndicator(atmFilters);
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
	    });
	    
	    tabBranches.setTabListener(new TabListener() {

			@Override
			public void onTabUnselected(Tab tab, FragmentTransaction ft) {
				MapFilterFragment filter = (MapFilterFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_abovemap);
				View frame = findViewById(R.id.frame_abovemap);
				if (filter != null && frame.getVisibility() == View.VISIBLE) {
					hideFilters(frame);
				}
				DetailsFragment frag = (DetailsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.frame_undermap);
				View frameUnder = findViewById(R.id.frame_undermap);
				if (frag != null && frameUnder.getVisibility() == View.VISIBLE) {
					hideInfoFrame(frameUnder);
				}
			}

			@Override
			public void onTabSelected(Tab tab, FragmentTransaction ft) {
				mAtmsMode = false;
				setPivot(mCustomMode ? mCustomLocation : mCurrentLocation);
				refreshFilterIndicator(branchFilters);
			}

			@Override
			public void onTabReselected(Tab tab, FragmentTransaction ft) {
			}
	    });
	    
	    // The ATM tab is added as the selected one, matching mAtmsMode's initial value.
	    bar.addTab(tabAtms, true);
	    bar.addTab(tabBranches);

	}
	
	/**
	 * Slides the filter panel out upward and, once that animation ends, fades the filter indicator
	 * back in, undoing the click path set up in onCreate.
	 */
	protected void hideFilters(View frame) {
		
		this.animationHelper.slideOutTop(frame, new AnimationCallback() {
			@Override
			public void onAnimationFinished() {
				animationHelper.fadeIn(mFilterIndicator, new AnimationCallback() {
					@Override
					public void onAnimationFinished() {
						
					}
				});
			}
		});

	}

	/**
	 * The closed pin of a marker: green for favourite banks, and the "_b" variant in branch mode.
	 */
	private int closedPin(Atm atm) {
		return mFavoriteBanks.contains(atm.mBankId) ? (mAtmsMode ? R.drawable.ic_pin_green_closed : R.drawable.ic_pin_b_green_closed)
				: (mAtmsMode ? R.drawable.ic_pin_closed : R.drawable.ic_pin_b_closed);
	}

	/**
	 * Parses the favourites preference, a ";"-separated list of bank ids: "3;;7" gives parts "3",
	 * "" and "7", and the set {3, 7}; a part that is not an integer throws NumberFormatException.
	 */
	private void readFavoriteBanks(SharedPreferences sharedPrefs) {

		// A new set replaces the old one whole, so a load running in the background never sees it half-filled.
		HashSet<Integer> banks = new HashSet<Integer>();

		String b = sharedPrefs.getString(FavBankActivity.PREF_FAV_BANK, "0");

		Log.d(LOG_TAG, "fav " + b);

		String[] parts = b.split(";");

		Log.d(LOG_TAG, "fav parts" + parts.length);

		for (String p : parts) {
			if (!p.isEmpty()) {
				banks.add(Integer.parseInt(p));
			}
		}
		mFavoriteBanks = banks;
	}

	/**
	 * Adds a single Settings action, shown in the action bar when there is room on API 11 and
	 * above.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item = menu.add("Settings").setIcon(
				R.drawable.ic_action_settings);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		Log.d(LOG_TAG, "menu " + item.getOrder() + " " + featureId);

		if (item.getTitle().toString() == "Settings") {
			showSettings();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	
	/**
	 * Back first closes any visible panel, and both in one press when both are open; only when
	 * neither is visible does the activity handle it normally.
	 */
	@Override
	public void onBackPressed() {

		DetailsFragment frag = (DetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frame_undermap);
		View frame = findViewById(R.id.frame_undermap);

		MapFilterFragment filterFrag = (MapFilterFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frame_abovemap);
		View filterFrame = findViewById(R.id.frame_abovemap);

		boolean handled = false;

		if (frag != null && frame.getVisibility() == View.VISIBLE) {
			hideInfoFrame(frame);

			handled = true;
		}

		if (filterFrag != null && filterFrame.getVisibility() == View.VISIBLE) {
			hideFilters(filterFrame);

			handled = true;
		}

		if (!handled) {
			super.onBackPressed();
		}

	}

	private void hideInfoFrame(final View frame) {
		animationHelper.slideOutBottom(frame, new AnimationCallback() {
			@Override
			public void onAnimationFinished() {
			}
		});
	}

	@Override
	protected void onStart() {

		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Favourites may have changed in FavBankActivity while this activity was paused, so they are
	 * re-read and every live marker is recoloured.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		readFavoriteBanks(sharedPrefs);
		// Markers already on the map take the colour of the favourites just read.
		for (Marker m : mMarkers) {
			if (mAtms.containsKey(m.getId())) {
				m.setIcon(BitmapDescriptorFactory.fromResource(closedPin(mAtms.get(m.getId()))));
			}
		}

		// The distance preference is a string in metres, compared later with Location.distanceTo,
		// which also returns metres; the default "2000" gives 2000 m.
		mSearchDistance = Float.parseFloat(sharedPrefs.getString(
				"pref_distance", "2000"));
		
		// Either GPS or network location is enough to start listening; with neither, the user is
		// offered the system location settings.
		boolean isEnabled = mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isEnabled) {
			mLocProvider.startListening();
		} else {
			promptForLocationEnable();
		}
	}

	/**
	 * The positive button opens the system location-source settings; both buttons clear
	 * mNoLocEnabled so onPause does not dismiss a dialog that is already gone.
	 */
	private void promptForLocationEnable() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_no_loc_enabled)
				.setMessage(R.string.text_no_loc_enabled)
				.setPositiveButton(R.string.txt_setup_prompt_title,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								mNoLocEnabled = null;

								Intent intent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
							}
						})
				.setNegativeButton(R.string.btn_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
								mNoLocEnabled = null;
							}
						}).setCancelable(true);

		mNoLocEnabled = builder.create();
		mNoLocEnabled.show();
	}

	/**
	 * Stops location updates and dismisses any open dialog so none outlives the paused window.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		mLocProvider.stopListening();

		if (mUpdatesDialog != null) {
			mUpdatesDialog.dismiss();
		}
		
		if (mInitSettingsDialog != null) {
			mInitSettingsDialog.dismiss();
		}
		
		if (mNoLocEnabled != null) {
			mNoLocEnabled.dismiss();
		}

		Log.d(LOG_TAG, "pause");
	}

	/**
	 * The guard keeps a second setup prompt from stacking on one already showing.
	 */
	private void displayHint() {

		if (mInitSettingsDialog == null || !mInitSettingsDialog.isShowing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final Activity activity = this;

			builder.setTitle(R.string.title_setup)
					.setMessage(R.string.txt_setup_prompt)
					.setPositiveButton(R.string.txt_setup_prompt_title,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									mInitSettingsDialog = null;

									Intent intent = new Intent(
											activity,
											FavBankActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									mInitSettingsDialog = null;
									
									SharedPreferences sharedPrefs = PreferenceManager
											.getDefaultSharedPreferences(activity);
									SharedPreferences.Editor editor = sharedPrefs.edit();
									editor.putBoolean("pref_should_prompt_for_setup", false);
									editor.commit();
								}
							}).setCancelable(true);

			mInitSettingsDialog = builder.create();
			mInitSettingsDialog.show();
		}
	}

	/**
	 * Cancels running loads and update checks, then closes the shared database helper before
	 * ending the analytics session.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		Log.d(LOG_TAG, "onStop");

		stopAllAsyncTasks();

		AtmDbHelper.getInstance(this).close();

		EasyTracker.getInstance(this).activityStop(this);
	}

	private void showSettings() {

		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds a fresh filter fragment for the current mode each time, so the panel always matches
	 * the selected tab, and closes the details panel if it is open.
	 */
	private void showFilters() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		MapFilterFragment fragment;
		if (mAtmsMode) {
			fragment = new AtmMapFilterFragment();
		} else {
			fragment = new BranchMapFilterFragment();
		}
		
		fragment.setListener(this);

		ft.replace(R.id.frame_abovemap, fragment);
		ft.commit();

		DetailsFragment frag = (DetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.frame_undermap);
		View frame = findViewById(R.id.frame_undermap);
		if (frag != null && frame.getVisibility() == View.VISIBLE) {
			Log.d(LOG_TAG, "back pressed");

			hideInfoFrame(frame);
		}

	}

	/**
	 * Ignores a null pivot, which happens before any fix or camera move in custom mode.
	 */
	@SuppressLint("NewApi")
	private void setPivot(Location pivot) {
		
		if (pivot == null) {
			return;
		}
		
		// Cancels a running load of either kind so an older pivot's results cannot land after this
		// one's.
		if (mTaskLoadAtms != null
				&& mTaskLoadAtms.getStatus() == AsyncTask.Status.RUNNING) {
			mTaskLoadAtms.cancel(true);
		}

		if (mTaskLoadBranches != null
				&& mTaskLoadBranches.getStatus() == AsyncTask.Status.RUNNING) {
			mTaskLoadBranches.cancel(true);
		}

		if (mAtmsMode) {
			mTaskLoadAtms = new LoadAtms(atmFilters);
			// On API 11 and above executeOnExecutor runs the task on the thread pool instead of
			// the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTaskLoadAtms.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pivot);
			} else {
				mTaskLoadAtms.execute(pivot);
			}
		} else {
			mTaskLoadBranches = new LoadBranches(branchFilters);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTaskLoadBranches.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pivot);
			} else {
				mTaskLoadBranches.execute(pivot);
			}
		}
		
		// Only the first pivot triggers the update check
		if (mLastCheckForUpdate == 0) {
			mLastCheckForUpdate = 1;
			checkForNewVersion();
		}
	
	}

	/**
	 * Applies the current mode's filters to one already loaded item, mirroring the flags the load
	 * tasks pass to AtmProvider; null filters or a missing key filter nothing, so for example
	 * {deposit: true} drops only ATMs without deposit.
	 */
	private boolean isFilteredOut(HashMap<String, Boolean> filters, Atm atm) {

		if (mAtmsMode) {
			
			boolean filterByDeposit = false;
			boolean filterBy24h = false;
			
			if (filters != null) {
				if (filters.containsKey(AtmMapFilterFragment.FILTER_DEPOSIT)) {
					filterByDeposit = filters.get(AtmMapFilterFragment.FILTER_DEPOSIT);
				}
				
				if (filters.containsKey(AtmMapFilterFragment.FILTER_24H)) {
					filterBy24h = filters.get(AtmMapFilterFragment.FILTER_24H);
				}
			}
			
			if (filterByDeposit && !atm.mDeposit) {
				return true;
			}
			
			if (filterBy24h && !atm.mNonStop) {
				return true;
			}
		} else {
			Branch branch = (Branch)atm;
			
			boolean filterByWeekend = false;
			if (filters != null) {
				if (filters.containsKey(BranchMapFilterFragment.FILTER_WEEKEND)) {
					filterByWeekend = filters.get(BranchMapFilterFragment.FILTER_WEEKEND);				
				}
			}
			
			if (filterByWeekend && !branch.mWeekend) {
				return true;
			}
			
		}

		return false;
	}

	private void openAtmView(Atm atm) {

	}

	/**
	 * The guard avoids duplicate dialogs; accepting cancels background tasks and opens
	 * Splash2Activity flagged as an update.
	 */
	private void displayNewVersion() {

		if (mUpdatesDialog == null || !mUpdatesDialog.isShowing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final Activity activity = this;

			builder.setTitle(R.string.title_new_version)
					.setMessage(R.string.txt_new_version)
					.setPositiveButton(R.string.txt_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									mUpdatesDialog = null;

									stopAllAsyncTasks();

									Intent intent = new Intent(activity,
											Splash2Activity.class);
									intent.putExtra(
											Splash2Activity.EXTRA_IS_UPDATE,
											true);
									startActivity(intent);
								}
							})
					.setNegativeButton(R.string.btn_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
									mUpdatesDialog = null;
								}
							}).setCancelable(true);

			mUpdatesDialog = builder.create();
			mUpdatesDialog.show();
		}
	}

	/**
	 * Cancels only tasks still running; finished or never-started ones are left as they are.
	 */
	private void stopAllAsyncTasks() {
		if (mTaskCheckForUpdates != null
				&& mTaskCheckForUpdates.getStatus() == AsyncTask.Status.RUNNING) {
			mTaskCheckForUpdates.cancel(true);
		}

		if (mTaskLoadAtms != null
				&& mTaskLoadAtms.getStatus() == AsyncTask.Status.RUNNING) {
			mTaskLoadAtms.cancel(true);
		}

		if (mTaskLoadBranches != null
				&& mTaskLoadBranches.getStatus() == AsyncTask.Status.RUNNING) {
			mTaskLoadBranches.cancel(true);
		}
	}

	/**
	 * A persisted flag shows the dialog at once; otherwise a background check runs only when over
	 * one minute has passed since the last one, and the task takes no real input.
	 */
	private void checkForNewVersion() {
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(NEW_VERSION_KEY, false)) {
			displayNewVersion();
		} else {
			long now = Calendar.getInstance().getTimeInMillis();
			if (now - mLastCheckForUpdate > MIN_TIME_BETWEEN_CHECK_FOR_UPDATE) {
				mLastCheckForUpdate = now;
				mTaskCheckForUpdates = new CheckForUpdates();
				mTaskCheckForUpdates.execute(1);
			}
		}
	}

	/**
	 * The first fix reloads around the device; mCustomMode is then set, so later fixes only
	 * refresh mCurrentLocation while camera moves drive the reloads.
	 */
	@Override
	public void onLocationUpdate(Location loc) {
		// No last known location yet: wait for the first real fix.
		if (loc == null) return;
		mCurrentLocation = loc;
		
    	if (!mCustomMode) {
        	setPivot(loc);
    	}

		mCustomMode = true;
	}

	
	/**
	 * Loads ATMs around the pivot given to execute, using the filters captured at construction, so
	 * a later filter change needs a new task.
	 */
	private class LoadAtms extends AsyncTask<Location, Integer, List<Atm>> {

		private long mStartedAt = Calendar.getInstance().getTimeInMillis();
		private Location pivot;
		
		private HashMap<String, Boolean> mFilters;
		
		public LoadAtms(HashMap<String, Boolean> filters) {
			this.mFilters = filters;
		}

		@Override
		protected List<Atm> doInBackground(Location... params) {

			// Kept in a field because the comparator and onPostExecute both measure against it.
			pivot = params[0];

			AtmProvider provider = new AtmProvider(getBaseContext());

			boolean filterByDeposit = false;
			boolean filterBy24h = false;
			if (mFilters != null) {
				if (mFilters.containsKey(AtmMapFilterFragment.FILTER_DEPOSIT)) {
					filterByDeposit = mFilters.get(AtmMapFilterFragment.FILTER_DEPOSIT);
				}
				
				if (mFilters.containsKey(AtmMapFilterFragment.FILTER_24H)) {
					filterBy24h = mFilters.get(AtmMapFilterFragment.FILTER_24H);
				}
			}
			
			List<Atm> atms = provider.getAtmsNear(params[0], mSearchDistance, filterByDeposit, filterBy24h);

			// Sorts nearest first by straight-line distance from the pivot, so the cap below keeps
			// the closest results.
			Collections.sort(atms, new Comparator<Atm>() {
				@Override
				public int compare(Atm o1, Atm o2) {

					Location l1 = new Location("");
					l1.setLatitude(o1.mLat);
					l1.setLongitude(o1.mLng);

					Location l2 = new Location("");
					l2.setLatitude(o2.mLat);
					l2.setLongitude(o2.mLng);

					return Float
							.compare(l1.distanceTo(pivot), l2.distanceTo(pivot));
				}
			});

			// Favourite banks are always kept; the others are capped
			int nonFavLimit = 25;

			ArrayList<Atm> finalAtms = new ArrayList<Atm>();

			for (Atm atm : atms) {
				if (mFavoriteBanks.contains(atm.mBankId)) {
					finalAtms.add(atm);
				} else {
					if (nonFavLimit > 0) {
						nonFavLimit--;
						finalAtms.add(atm);
					}
				}
			}

			return finalAtms;
		}

		/**
		 * Reconciles the map with the new result: old markers that are branches, beyond the search
		 * distance from the new pivot or now filtered out are removed; the rest keep their marker
		 * and their ids are recorded so they are not added twice.
		 */
		@Override
		protected void onPostExecute(List<Atm> result) {

			HashSet<Integer> existingIds = new HashSet<Integer>();
			
			for (Marker m : mMarkers) {
				if (mAtms != null && mAtms.containsKey(m.getId())) {
					Atm a = mAtms.get(m.getId());
					Location l = new Location("");
					l.setLatitude(a.mLat);
					l.setLongitude(a.mLng);
					
					
					if (a instanceof Branch
						|| l.distanceTo(pivot) > mSearchDistance
							|| isFilteredOut(mFilters, a)) {
						m.remove();
						mAtms.remove(m.getId());
					} else {
						existingIds.add(a.mID);
					}
				} else {
					m.remove();
				}
			}

			// The camera follows mCurrentLocation, not the pivot, and after the first load it
			// recentres only outside custom mode when that location has left the visible region.
			LatLng latLng = new LatLng(mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude());
			if (mIsFirstLoad) {
				CameraUpdate cameraUpd = CameraUpdateFactory.newLatLngZoom(latLng, 14);
				mMap.animateCamera(cameraUpd);
				
				mIsFirstLoad = false;
			} else {
				if (!mCustomMode && !mMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
					CameraUpdate cameraUpd = CameraUpdateFactory.newLatLng(latLng);
					mMap.animateCamera(cameraUpd);
				}
			}

			for (Atm atm : result) {

				Location l = new Location("");
				l.setLatitude(atm.mLat);
				l.setLongitude(atm.mLng);
				
				// The radius is checked again here because the list was filtered against the pivot
				// at query time, and each new marker is registered in both mAtms and mMarkers.
				if (l.distanceTo(pivot) <= mSearchDistance
						&& !existingIds.contains(atm.mID)) {

					Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(atm.mLat, atm.mLng))
							.icon(BitmapDescriptorFactory
									.fromResource(mFavoriteBanks
											.contains(atm.mBankId) ? R.drawable.ic_pin_green_closed
											: R.drawable.ic_pin_closed)));

					mAtms.put(marker.getId(), atm);
					mMarkers.add(marker);
				}
			}
		}
	}
	
	
	/**
	 * Branch counterpart of LoadAtms: the same sorting, cap and reconciliation, with the weekend
	 * filter and "_b" pins.
	 */
	private class LoadBranches extends AsyncTask<Location, Integer, List<Branch>> {

		private long mStartedAt = Calendar.getInstance().getTimeInMillis();
		private Location pivot;
		
		private HashMap<String, Boolean> mFilters;
		
		public LoadBranches(HashMap<String, Boolean> filters) {
			this.mFilters = filters;
		}

		@Override
		protected List<Branch> doInBackground(Location... params) {

			pivot = params[0];

			AtmProvider provider = new AtmProvider(getBaseContext());

			boolean filterByWeekend = false;
			if (mFilters != null) {
				if (mFilters.containsKey(BranchMapFilterFragment.FILTER_WEEKEND)) {
					filterByWeekend = mFilters.get(BranchMapFilterFragment.FILTER_WEEKEND);				
				}
			}		
			
			List<Branch> branches = provider.getBranchesNear(params[0], mSearchDistance, filterByWeekend);

			Collections.sort(branches, new Comparator<Atm>() {
				@Override
				public int compare(Atm o1, Atm o2) {

					Location l1 = new Location("");
					l1.setLatitude(o1.mLat);
					l1.setLongitude(o1.mLng);

					Location l2 = new Location("");
					l2.setLatitude(o2.mLat);
					l2.setLongitude(o2.mLng);

					return Float
							.compare(l1.distanceTo(pivot), l2.distanceTo(pivot));
				}
			});

			// Favourite banks are always kept; the others are capped
			int nonFavLimit = 25;

			ArrayList<Branch> finalBranches = new ArrayList<Branch>();

			for (Branch branch : branches) {
				if (mFavoriteBanks.contains(branch.mBankId)) {
					finalBranches.add(branch);
				} else {
					if (nonFavLimit > 0) {
						nonFavLimit--;
						finalBranches.add(branch);
					}
				}
			}

			return finalBranches;
		}

		@Override
		protected void onPostExecute(List<Branch> result) {

			HashSet<Integer> existingIds = new HashSet<Integer>();
			
			for (Marker m : mMarkers) {
				if (mAtms != null && mAtms.containsKey(m.getId())) {
					Atm a = mAtms.get(m.getId());
					Location l = new Location("");
					l.setLatitude(a.mLat);
					l.setLongitude(a.mLng);
					
					// Here every non-Branch marker is dropped, the reverse of LoadAtms, so
					// switching tabs clears the other mode's pins.
					if (! (a instanceof Branch) 
						|| l.distanceTo(pivot) > mSearchDistance
							|| isFilteredOut(mFilters, a)) {
						m.remove();
						mAtms.remove(m.getId());
					} else {
						existingIds.add(a.mID);
					}
				} else {
					m.remove();
				}
			}

			LatLng latLng = new LatLng(mCurrentLocation.getLatitude(),
					mCurrentLocation.getLongitude());
			if (mIsFirstLoad) {
				CameraUpdate cameraUpd = CameraUpdateFactory.newLatLngZoom(latLng, 14);
				mMap.animateCamera(cameraUpd);
				
				mIsFirstLoad = false;
			} else {
				if (!mCustomMode && !mMap.getProjection().getVisibleRegion().latLngBounds.contains(latLng)) {
					CameraUpdate cameraUpd = CameraUpdateFactory.newLatLng(latLng);
					mMap.animateCamera(cameraUpd);
				}
			}

			for (Atm branch : result) {

				Location l = new Location("");
				l.setLatitude(branch.mLat);
				l.setLongitude(branch.mLng);
				
				if (l.distanceTo(pivot) <= mSearchDistance
						&& !existingIds.contains(branch.mID)) {

					Marker marker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(branch.mLat, branch.mLng))
							.icon(BitmapDescriptorFactory
									.fromResource(mFavoriteBanks
											.contains(branch.mBankId) ? R.drawable.ic_pin_b_green_closed
											: R.drawable.ic_pin_b_closed)));

					mAtms.put(marker.getId(), branch);
					mMarkers.add(marker);
				}
			}
		}
	}

	/**
	 * Compares the local database version with the one the service reports; a true result is
	 * persisted under NEW_VERSION_KEY before the dialog is shown.
	 */
	private class CheckForUpdates extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			AtmProvider provider = new AtmProvider(getApplication());
			int dbVersion = provider.getVersion();

			YourATMService service = new YourATMService(PreferenceManager.getDefaultSharedPreferences(getApplication()));
			return service.hasNewerVersion(dbVersion);
		}

		@Override
		protected void onPostExecute(Boolean hasNew) {
			if (hasNew) {
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());

				sharedPrefs.edit().putBoolean(NEW_VERSION_KEY, true).commit();

				displayNewVersion();
			}
		}
	}

	@Override
	public void onFinish() {
	}

	/**
	 * Called by the filter fragment to close its panel without changing filters or reloading.
	 */
	@Override
	public void dismissFilters() {
		View frame = findViewById(R.id.frame_abovemap);
		hideFilters(frame);
	}

	/**
	 * Counts filters set to true: {deposit: true, 24h: false} shows 1; null filters show 0.
	 */
	private void refreshFilterIndicator(HashMap<String, Boolean> filters) {
	
		int count = 0;
		if (filters != null) {
			for (boolean b : filters.values()) {
				if (b) count++;
			}
		}
		
		mFilterIndicatorText.setText(String.format(getResources().getString(R.string.txt_filter_indicator_template), count));
	}
	
	/**
	 * Closes the panel, stores the filters for the current mode and reloads around the active
	 * pivot.
	 */
	@Override
	public void applyFilters(HashMap<String, Boolean> filters) {

		Log.d(LOG_TAG, "applyFilters called");

		refreshFilterIndicator(filters);
		
		View frame = findViewById(R.id.frame_abovemap);
		hideFilters(frame);
		
		if (mAtmsMode) {
			atmFilters = filters;
		} else {
			branchFilters = filters;
		}

		setPivot(mCustomMode ? mCustomLocation : mCurrentLocation);
	}

	@Override
	public HashMap<String, Boolean> getAppliedFilters() {
		// May be null when no filters have been applied in this mode yet.
		return mAtmsMode ? atmFilters : branchFilters;
	}

	/**
	 * Unlike applyFilters, this leaves the filter panel open while the map reloads behind it.
	 */
	@Override
	public void filterDidChange(HashMap<String, Boolean> filters) {
		
		if (mAtmsMode) {
			atmFilters = filters;
		} else {
			branchFilters = filters;
		}
		
		Location whichLocation = mCustomMode ? mCustomLocation : mCurrentLocation;
		if (whichLocation != null) {
			setPivot(whichLocation);
		}
		
		refreshFilterIndicator(filters);
	}
	
}
