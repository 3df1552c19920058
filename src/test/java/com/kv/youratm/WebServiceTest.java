/*
 * Runs the app's network paths against WebServiceStub on SERVICE_PORT: report counts in the
 * details panel, the report dialog, the new-version prompt, installing an update through
 * Splash2Activity or the bound UpdateService, and what happens with no server. startService takes
 * the database file to serve and the version number to report. tearDown stops the server so the
 * next test can start its own. signalsOf taps a marker and returns the signals text once it shows.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.app;
import static com.kv.youratm.AppTestSupport.fix;
import static com.kv.youratm.AppTestSupport.newerDatabase;
import static com.kv.youratm.AppTestSupport.settle;
import static com.kv.youratm.AppTestSupport.startService;
import static com.kv.youratm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import webservice.WebServiceStub;

/** Signals, reports and data updates against the web service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends MapScreen {

	WebServiceStub service;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

	@After
	public void tearDown() {
		if (service != null) {
			service.stop();
		}
	}

	String signalsOf(double lat, double lng) throws InterruptedException {
		map.clickMarker(marker(lat, lng));
		waitFor(() -> view(R.id.signalsTextView) != null && view(R.id.signalsTextView).getVisibility() == View.VISIBLE);
		return ((TextView) view(R.id.signalsTextView)).getText().toString();
	}

	boolean newVersionOffered() {
		return shown("New data available") != null;
	}

	@Test
	public void theDetailsShowHowManyReportsTheServiceCounted() throws Exception {
		// Reports are sent before the map starts, so the counts are already on the server when the
		// details load.
		service = startService(newerDatabase(), 3);
		YourATMService client = new YourATMService(prefs);
		// Two reports for ATM 1 (types 0 and 2) and one for ATM 2; the count ignores the type.
		client.sendReport(1, 0);
		client.sendReport(1, 2);
		client.sendReport(2, 0);
		startWithFix();

		// The text follows the count: 2 gives "signals", 1 gives "signal".
		assertEquals("2 out-of-service signals", signalsOf(50.4510, 30.5240));
		assertEquals("1 out-of-service signal", signalsOf(50.4470, 30.5200));
	}

	@Test
	public void reportPostsTheAtmWithTheChosenTypeAndNoSendsNothing() throws Exception {
		service = startService(newerDatabase(), 3);
		startWithFix();
		assertEquals("No out-of-service signals", signalsOf(50.4510, 30.5240));

		view(R.id.btnReportOoS).performClick();
		AlertDialog dialog = latestDialog();
		// There are three report types, and row 2 is chosen.
		assertEquals(3, dialog.getListView().getCount());
		dialog.getListView().performItemClick(null, 2, 2);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The report is sent in the background, so the test waits for the server to record it; the
		// fields arrive as atm and type.
		waitFor(() -> service.getReports().size() == 1);
		Map<String, String> report = service.getReports().get(0);
		assertEquals("1", report.get("atm"));
		assertEquals("2", report.get("type"));
		// Reading back through a new YourATMService shows the server counted the report.
		assertEquals(1, new YourATMService(prefs).getOutOfServiceReports(1));

		view(R.id.btnReportOoS).performClick();
		latestDialog().getListView().performItemClick(null, 1, 1);
		// No, after picking row 1, sends nothing.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, service.getReports().size());

		view(R.id.btnReportOoS).performClick();
		// The dialog reopens with row 0 checked rather than the last choice, so Yes now posts type
		// 0.
		assertEquals(0, latestDialog().getListView().getCheckedItemPosition());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> service.getReports().size() == 2);
		assertEquals("0", service.getReports().get(1).get("type"));
	}

	@Test
	public void aNewerVersionIsOfferedAndYesInstallsIt() throws Exception {
		service = startService(newerDatabase(), 4);
		startWithFix();
		// Version 4 on the server, above the installed 3, brings the offer and sets
		// NEW_VERSION_KEY.
		waitFor(this::newVersionOffered);
		assertTrue(prefs.getBoolean(MainActivity.NEW_VERSION_KEY, false));
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		// No only dismisses the dialog; the offer comes back on the next start.
		assertFalse(latestDialog().isShowing());

		// The first activity is stopped before startWithFix replaces controller and activity with
		// a new one.
		controller.pause().stop();
		startWithFix();
		waitFor(this::newVersionOffered);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(activity).getNextStartedActivity();
		// Yes starts Splash2Activity with EXTRA_IS_UPDATE, which installs version 4 and clears
		// NEW_VERSION_KEY before going on to the map.
		assertTrue(update.getBooleanExtra(Splash2Activity.EXTRA_IS_UPDATE, false));
		controller.pause().stop();
		ShadowActivity splash = shadowOf(Robolectric.buildActivity(Splash2Activity.class, update).setup().get());
		waitFor(() -> splash.peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, new AtmProvider(app()).getVersion());
		assertFalse(prefs.getBoolean(MainActivity.NEW_VERSION_KEY, false));

		// With version 4 installed, the new ATM 50 shows up near LAT, LNG, and no offer follows
		// after settling.
		start(null);
		fix(LAT, LNG);
		waitFor(() -> marker(50.4502, 30.5232) != null);
		settle();
		assertFalse(newVersionOffered());
	}

	@Test
	public void theBoundUpdateServiceInstallsTheUpdateAndNotifies() throws Exception {
		service = startService(newerDatabase(), 4);
		// The flag is set beforehand, as MainActivity sets it on seeing a newer version, so the
		// test can show installUpdates clears it.
		prefs.edit().putBoolean(MainActivity.NEW_VERSION_KEY, true).commit();
		// Binding returns the LocalBinder, whose getService gives the service instance to call
		// directly.
		UpdateService bound = ((UpdateService.LocalBinder) Robolectric.setupService(UpdateService.class)
				.onBind(new Intent(app(), UpdateService.class))).getService();

		bound.installUpdates();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls until the notification with NOTIFICATION_ID carries the done text, since the
		// install finishes off the main thread.
		waitFor(() -> shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID) != null
				&& "The ATM database is up to date".equals(shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID)
						.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		Notification done = shadowOf(nm).getNotification(UpdateService.NOTIFICATION_ID);
		// Tapping the done notification opens Splash2Activity.
		assertEquals(Splash2Activity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(4, new AtmProvider(app()).getVersion());
		// Nine rows: the eight sample ATMs plus ATM 50.
		assertEquals(9, new AtmProvider(app()).getAtmsCount());
		assertFalse(prefs.getBoolean(MainActivity.NEW_VERSION_KEY, false));
	}

	@Test
	public void withTheServiceDownNothingIsOfferedAndReportsFailQuietly() throws Exception {
		// No server is started, so nothing answers on SERVICE_PORT.
		startWithFix();
		settle();
		assertFalse(newVersionOffered());
		assertFalse(prefs.getBoolean(MainActivity.NEW_VERSION_KEY, false));
		// sendReport returns false on failure instead of throwing.
		assertFalse(new YourATMService(prefs).sendReport(1, 0));
	}

	@Test
	public void aFailedDownloadLeavesTheInstalledDatabaseAndGoesOnToTheMap() throws Exception {
		// With no server the update download fails, yet the splash still goes on to MainActivity,
		// and the installed version 3 with its 8 ATMs stays.
		Intent update = new Intent(app(), Splash2Activity.class).putExtra(Splash2Activity.EXTRA_IS_UPDATE, true);
		ShadowActivity splash = shadowOf(Robolectric.buildActivity(Splash2Activity.class, update).setup().get());
		waitFor(() -> splash.peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
		assertEquals(3, new AtmProvider(app()).getVersion());
		assertEquals(8, new AtmProvider(app()).getAtmsCount());
	}
}
