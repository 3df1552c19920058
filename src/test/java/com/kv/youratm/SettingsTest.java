/*
 * Covers what sits around the map: the first-start prompt for favourite banks, how pref_bank is
 * parsed and written by FavBankActivity, the Settings screen and its search distance, and the
 * About and Credits screens. The tests share the app's default SharedPreferences. startedBy reads
 * the class of the next activity a screen launched, and setupPrompt finds the prompt only while it
 * is showing.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.app;
import static com.kv.youratm.AppTestSupport.settle;
import static com.kv.youratm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The first-start prompt, favourite banks, Settings, About and Credits. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MapScreen {

	/**
	 * The same default preferences store the app reads, so values written here reach MainActivity
	 * and FavBankActivity.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

	AlertDialog setupPrompt() {
		return shown("Favourite banks");
	}

	String startedBy(Activity from) {
		// getNextStartedActivity removes the recorded intent, so each call reads the next launch.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void withoutFavouritesThePromptOffersThemAndNoIsRemembered() throws Exception {
		start(null);
		// Yes on the prompt opens FavBankActivity.
		click(setupPrompt(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(FavBankActivity.class.getName(), startedBy(activity));

		start(null);
		// No on a second start stores pref_should_prompt_for_setup as false.
		click(setupPrompt(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs.getBoolean("pref_should_prompt_for_setup", true));
		// Forgets the earlier dialog, so the third start can show that no prompt appears at all.
		ShadowAlertDialog.reset();
		start(null);
		assertEquals(null, setupPrompt());
	}

	@Test
	public void chosenFavouritesAreParsedAndStopThePrompt() throws Exception {
		// Empty entries between the ";" separators are skipped: "3;;9;" gives banks 3 and 9, whose
		// three ATMs in range get the green pin.
		prefs.edit().putString("pref_bank", "3;;9;").commit();
		startWithFix();

		assertEquals(null, setupPrompt());
		assertEquals(3, pins(R.drawable.ic_pin_green_closed));
	}

	@Test
	public void favBankActivityTicksTheStoredBanksAndStoresTheTickedOnes() throws Exception {
		prefs.edit().putString("pref_bank", "5;9").commit();
		startWithFix();
		// Pausing first lets the later resume pick up the changed favourites.
		controller.pause();
		FavBankActivity fav = Robolectric.buildActivity(FavBankActivity.class).setup().get();
		ListView list = fav.getListView();
		assertEquals("North Bank", list.getItemAtPosition(0));
		// "5;9" ticks rows 1 and 3, so row 1 is bank 5 and row 3 is bank 9; row 0, North Bank, is
		// bank 3.
		assertTrue(!list.isItemChecked(0) && list.isItemChecked(1) && !list.isItemChecked(2) && list.isItemChecked(3));

		// Each tap rewrites pref_bank at once, in ascending order here: ticking row 0 adds 3
		// ("3;5;9"), and unticking row 1 removes 5 ("3;9").
		list.performItemClick(null, 0, 0);
		assertEquals("3;5;9", prefs.getString("pref_bank", null));
		list.performItemClick(null, 1, 1);
		assertEquals("3;9", prefs.getString("pref_bank", null));

		// On resume the map recolours: the North Bank ATM at 50.4510, 30.5240 (bank 3) turns green
		// and the one at 50.4470, 30.5200 stays plain.
		controller.resume();
		assertEquals(R.drawable.ic_pin_green_closed, marker(50.4510, 30.5240).getIcon().getResourceId());
		assertEquals(R.drawable.ic_pin_closed, marker(50.4470, 30.5200).getIcon().getResourceId());
	}

	@Test
	public void settingsOpensFromTheActionBarAndItsItemsOpenTheirScreens() throws Exception {
		start(null);
		// Item 0 of the options panel launches SettingsActivity.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
		assertEquals(SettingsActivity.class.getName(), startedBy(activity));

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// performClick with the preference screen as parent runs the preference's own click
		// handling, which here starts an activity.
		settings.findPreference("pref_bank").performClick(settings.getPreferenceScreen());
		assertEquals(FavBankActivity.class.getName(), startedBy(settings));
		settings.findPreference("spec_pref_about").performClick(settings.getPreferenceScreen());
		assertEquals(AboutActivity.class.getName(), startedBy(settings));
		settings.findPreference("spec_pref_credits").performClick(settings.getPreferenceScreen());
		assertEquals(CreditsActivity.class.getName(), startedBy(settings));
	}

	@Test
	public void theSearchDistanceSetsTheRadiusOfTheNextLoadAfterResume() throws Exception {
		startWithFix();
		controller.pause();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findPreference("pref_distance").performClick(settings.getPreferenceScreen());
		settle();
		ListView distances = latestDialog().getListView();
		// There are four distance choices, and row 1 stores "1000".
		assertEquals(4, distances.getCount());
		distances.performItemClick(null, 1, 1);
		settle();
		assertEquals("1000", prefs.getString("pref_distance", null));
		// The first load after resume uses 1000 m; moving the camera back to LAT, LNG triggers it
		// and gives three ATMs, as AtmProviderTest shows for 1000 m.
		controller.resume();

		map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LNG)));
		waitFor(() -> map.getMarkers().size() == 3);
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsTheVersionsAndTheLicenceAndOneWhenTheDatabaseFails() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The database version is read in the background, so the test waits for it; the sample is
		// at version 3.
		waitFor(() -> text(about, R.id.tv_dbversion).equals("3"));
		assertEquals("1.0", text(about, R.id.tv_version));
		assertEquals(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(app()), text(about, R.id.tv_legal));

		// Dropping sys makes the version read fail, and About then shows 1.
		AtmDbHelper.getInstance(app()).getWritableDatabase().execSQL("drop table sys");
		AboutActivity broken = Robolectric.buildActivity(AboutActivity.class).setup().get();
		waitFor(() -> text(broken, R.id.tv_dbversion).equals("1"));
	}

	@Test
	public void creditsShowTheirText() {
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		assertTrue(text(credits, R.id.tv_credits).startsWith("Map pins and data"));
	}
}
