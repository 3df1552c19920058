/*
 * Drives MainActivity's map through MapScreen. Each test installs the sample, starts the activity,
 * usually feeds the position LAT, LNG and waits for the marker set the map should reach, then
 * checks markers by position or pin icon and the panels above and under the map. filterIndicator,
 * openFilters and tickFilter work the filter list in frame_abovemap, and openBranch switches to
 * the branches tab and taps a branch. The last tests use LocationProvider directly and the dialog
 * shown when location is off.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.app;
import static com.kv.youratm.AppTestSupport.fix;
import static com.kv.youratm.AppTestSupport.settle;
import static com.kv.youratm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends MapScreen {

	String filterIndicator() {
		return ((TextView) view(R.id.textViewFilterIndicator)).getText().toString();
	}

	void openFilters() throws InterruptedException {
		// The frame_filters bar opens the list; the wait covers the list being filled, so rows
		// exist before tickFilter touches them.
		view(R.id.frame_filters).performClick();
		waitFor(() -> view(R.id.frame_abovemap).getVisibility() == View.VISIBLE
				&& view(R.id.listview_filters) != null && ((ListView) view(R.id.listview_filters)).getCount() > 0);
	}

	void tickFilter(int position) {
		ListView list = (ListView) view(R.id.listview_filters);
		// position is used for both the index and the row id; getChildAt returns the laid-out row
		// at that index.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void nearbyAtmsAreTheOnesWithinTheSearchDistanceWithFavouritesInGreen() throws Exception {
		// pref_bank holds favourite bank ids as text separated by ";", here only bank 3.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_bank", "3").commit();
		startWithFix();

		Location device = new Location("");
		device.setLatitude(LAT);
		device.setLongitude(LNG);
		for (Marker m : map.getMarkers()) {
			Location l = new Location("");
			l.setLatitude(m.getPosition().latitude);
			l.setLongitude(m.getPosition().longitude);
			// Every drawn marker must lie within the 2000 m search distance of LAT, LNG, as
			// measured by Location.distanceTo.
			assertTrue(l.distanceTo(device) <= 2000);
		}
		// Of the six ATMs, two belong to bank 3 and get the green pin, and the other four get the
		// plain one.
		assertEquals(2, pins(R.drawable.ic_pin_green_closed));
		assertEquals(4, pins(R.drawable.ic_pin_closed));
	}

	@Test
	public void otherBanksAreCappedAtTheNearest25AndFavouritesAreAllKept() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("pref_bank", "3").commit();
		SQLiteDatabase db = AtmDbHelper.getInstance(app()).getWritableDatabase();
		// Thirty bank-7 ATMs due north of LAT, LNG, 0.0001 degrees (about 11 m) apart, reaching
		// about 334 m out.
		for (int i = 0; i < 30; i++) {
			ContentValues row = new ContentValues();
			row.put("_id", 100 + i);
			row.put("LAT", LAT + 0.0001 * (i + 1));
			row.put("LNG", LNG);
			row.put("BANK", 7);
			db.insert("atms", null, row);
		}
		start(null);
		fix(LAT, LNG);
		// 27 is 25 other-bank ATMs plus 2 favourites: of the 34 other-bank ATMs in range (30 new,
		// 4 from the sample) only the nearest 25 are kept.
		waitFor(() -> map.getMarkers().size() == 27);

		assertEquals(2, pins(R.drawable.ic_pin_green_closed));
		// The sample ATM at 50.4380, 30.5330 is about 1500 m away, the farthest other-bank one, so
		// it is among the nine dropped.
		assertNull("the farthest other ATM is dropped", marker(50.4380, 30.5330));
	}

	@Test
	public void anAddressInTheIntentIsSearchedBeforeAnyFix() throws Exception {
		Intent intent = new Intent(app(), MainActivity.class);
		// No position is fed, so the search runs around address_lat and address_lng: the ATM at
		// 50.4750 is found although it lies about 2.8 km from LAT, LNG.
		intent.putExtra("address_lat", 50.47);
		intent.putExtra("address_lng", 30.523);
		intent.putExtra("address_text", "Kontraktova Sq");
		start(intent);

		waitFor(() -> marker(50.4750, 30.5230) != null);
	}

	@Test
	public void theBranchesTabShowsBranchesAndTheAtmsTabBringsTheAtmsBack() throws Exception {
		startWithFix();

		// Tab 1 holds the branches: the three in range are drawn with ic_pin_b_closed.
		activity.getSupportActionBar().getTabAt(1).select();
		waitFor(() -> map.getMarkers().size() == 3 && pins(R.drawable.ic_pin_b_closed) == 3);

		activity.getSupportActionBar().getTabAt(0).select();
		waitFor(() -> map.getMarkers().size() == 6 && pins(R.drawable.ic_pin_closed) == 6);
	}

	@Test
	public void atmFiltersReloadTheMarkersAndClearUnticksThem() throws Exception {
		startWithFix();

		openFilters();
		// The filter bar is hidden while the list is open.
		assertEquals(View.GONE, view(R.id.frame_filters).getVisibility());
		// Ticking row 0 cuts the six ATMs to three, and adding row 1 cuts them to two; the
		// indicator counts the ticked filters.
		tickFilter(0);
		waitFor(() -> map.getMarkers().size() == 3);
		assertEquals("Filters: 1", filterIndicator());
		tickFilter(1);
		waitFor(() -> map.getMarkers().size() == 2);
		assertEquals("Filters: 2", filterIndicator());

		// Clear unticks every filter, brings back all six markers and closes the list.
		view(R.id.filters_button_clear).performClick();
		waitFor(() -> map.getMarkers().size() == 6 && view(R.id.frame_abovemap).getVisibility() == View.GONE);
		assertEquals("Filters: 0", filterIndicator());
	}

	@Test
	public void branchFiltersAreKeptApartFromAtmFilters() throws Exception {
		startWithFix();
		openFilters();
		// An ATM filter is ticked before switching tabs.
		tickFilter(0);
		waitFor(() -> map.getMarkers().size() == 3);

		activity.getSupportActionBar().getTabAt(1).select();
		waitFor(() -> map.getMarkers().size() == 3 && pins(R.drawable.ic_pin_b_closed) == 3);
		// The branches tab starts with its own count of 0 while the ATM filter stays set.
		assertEquals("Filters: 0", filterIndicator());
		openFilters();
		tickFilter(0);
		waitFor(() -> map.getMarkers().size() == 2);

		activity.getSupportActionBar().getTabAt(0).select();
		// Back on the ATMs tab only the one ATM filter applies again: three markers and "Filters:
		// 1".
		waitFor(() -> map.getMarkers().size() == 3 && pins(R.drawable.ic_pin_closed) == 3);
		assertEquals("Filters: 1", filterIndicator());
	}

	@Test
	public void tappingAnAtmOpensItsDetailsAndItsPin() throws Exception {
		startWithFix();

		Marker first = marker(50.4510, 30.5240);
		// Tapping the nearest ATM opens its pin, fills the panel under the map and shows 132 m,
		// the rounded distanceTo written by DetailsFragment.slideIn.
		map.clickMarker(first);
		waitFor(() -> view(R.id.signalsTextView) != null && view(R.id.signalsTextView).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(R.id.frame_undermap).getVisibility());
		assertEquals("North Bank", ((TextView) view(R.id.title)).getText().toString());
		assertEquals("1 Khreshchatyk St", ((TextView) view(R.id.address)).getText().toString());
		assertEquals("132 m away", ((TextView) view(R.id.distance)).getText().toString());
		assertEquals("No out-of-service signals", ((TextView) view(R.id.signalsTextView)).getText().toString());
		assertEquals(R.drawable.ic_pin, first.getIcon().getResourceId());

		Marker second = marker(50.4470, 30.5200);
		// Tapping a second marker turns the first pin back to ic_pin_closed while the second one
		// opens.
		map.clickMarker(second);
		settle();
		assertEquals(R.drawable.ic_pin_closed, first.getIcon().getResourceId());
		assertEquals(R.drawable.ic_pin, second.getIcon().getResourceId());
	}

	TextView openBranch(double lat, double lng) throws InterruptedException {
		activity.getSupportActionBar().getTabAt(1).select();
		// Waits until the branch pins are drawn, so marker can find the branch to tap.
		waitFor(() -> pins(R.drawable.ic_pin_b_closed) == 3);
		map.clickMarker(marker(lat, lng));
		waitFor(() -> view(R.id.phone) != null && view(R.id.frame_undermap).getVisibility() == View.VISIBLE);
		return (TextView) view(R.id.phone);
	}

	@Test
	public void tappingABranchOpensItsDetailsAndCallDialsItsPhone() throws Exception {
		startWithFix();
		TextView call = openBranch(50.4505, 30.5220);

		assertEquals("North Bank", ((TextView) view(R.id.title)).getText().toString());
		assertEquals("(Central)", ((TextView) view(R.id.name)).getText().toString());
		assertEquals("10 Khreshchatyk St", ((TextView) view(R.id.address)).getText().toString());
		assertEquals("90 m away", ((TextView) view(R.id.distance)).getText().toString());
		assertEquals("Call +380441234567", call.getText().toString());
		// The call view starts ACTION_DIAL with a tel: URI of the shown number.
		call.performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+380441234567", dial.getDataString());
	}

	@Test
	public void aBranchWithoutAPhoneHasNoCallButton() throws Exception {
		startWithFix();
		// The branch at 50.4530, 30.5180 has no phone, so its call view is GONE.
		assertEquals(View.GONE, openBranch(50.4530, 30.5180).getVisibility());
	}

	@Test
	public void backAMapTapOrATabChangeCloseThePanels() throws Exception {
		startWithFix();
		View details = view(R.id.frame_undermap);

		map.clickMarker(marker(50.4510, 30.5240));
		waitFor(() -> details.getVisibility() == View.VISIBLE);
		openFilters();
		// The first back press closes both open panels without finishing the activity.
		activity.onBackPressed();
		waitFor(() -> details.getVisibility() == View.GONE && view(R.id.frame_abovemap).getVisibility() == View.GONE);
		assertTrue(!activity.isFinishing());

		map.clickMarker(marker(50.4510, 30.5240));
		waitFor(() -> details.getVisibility() == View.VISIBLE);
		// A tap on empty map closes the details panel.
		map.clickMap(new LatLng(LAT, LNG));
		waitFor(() -> details.getVisibility() == View.GONE);

		openFilters();
		// Changing tab closes the filter list.
		activity.getSupportActionBar().getTabAt(1).select();
		waitFor(() -> view(R.id.frame_abovemap).getVisibility() == View.GONE);

		// With no panel open, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void movingTheMapReloadsAroundItsCentreAndMyLocationGoesBack() throws Exception {
		startWithFix();

		// Moving the camera north to 50.47 reloads around the new centre: the northern ATM
		// appears, and the southern one at 50.4380, 30.5330, about 3.5 km away, drops out.
		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(50.47, 30.523)));
		waitFor(() -> marker(50.4750, 30.5230) != null && marker(50.4380, 30.5330) == null);

		// The my-location button returns the camera to LAT, LNG and reverses both changes.
		map.clickMyLocationButton();
		waitFor(() -> marker(50.4750, 30.5230) == null && marker(50.4380, 30.5330) != null);
	}

	@Test
	public void afterAFailedConnectionTheNextStartListensAgain() {
		// Slot 0 counts onLocationUpdate calls and slot 1 counts onFinish calls.
		final int[] updatesAndFinishes = new int[2];
		LocationProvider provider = new LocationProvider(app(), new LocationUpdateListener() {
			public void onLocationUpdate(Location loc) {
				updatesAndFinishes[0]++;
			}

			public void onFinish() {
				updatesAndFinishes[1]++;
			}
		});
		provider.startListening();
		// A failed connection ends the search with exactly one onFinish.
		provider.onConnectionFailed(new ConnectionResult(7));
		assertEquals(1, updatesAndFinishes[1]);

		provider.startListening();
		// After the restart two updates have been reported in all and the provider is searching
		// again.
		assertEquals(2, updatesAndFinishes[0]);
		assertTrue(provider.isSearching());
	}

	@Test
	public void withLocationOffADialogOffersTheLocationSettings() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, MainActivity shows a dialog on start whose positive button
		// opens the location source settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start(null);

		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
