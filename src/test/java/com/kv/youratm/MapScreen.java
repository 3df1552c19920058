/*
 * Base for the map tests. setUp installs the sample database. start builds MainActivity through
 * Robolectric's full lifecycle and takes the GoogleMap from the map fragment. The helpers find
 * markers by exact position, count pins by icon resource and read the latest AlertDialog.
 * controller, activity and map stay null until a subclass calls start or startWithFix.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.fix;
import static com.kv.youratm.AppTestSupport.settle;
import static com.kv.youratm.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map screen as a user meets it: MainActivity started over the installed sample data. */
abstract class MapScreen {

	/** The device's fix, in the middle of the sample data: six ATMs and three branches lie within 2000 m. */
	static final double LAT = 50.45, LNG = 30.523;

	ActivityController<MainActivity> controller;
	MainActivity activity;
	GoogleMap map;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.installDatabase();
	}

	void start(Intent intent) {
		// setup() runs the activity through create, start and resume, so it is ready for input
		// when this returns.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// The map is read on every start, so after a new start the field points to the new
		// activity's map.
		map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	void startWithFix() throws InterruptedException {
		start(null);
		fix(LAT, LNG);
		// Six markers means the load started by the new location has finished drawing.
		waitFor(() -> map.getMarkers().size() == 6);
	}

	Marker marker(double lat, double lng) {
		for (Marker m : map.getMarkers()) {
			// Compares with ==, so callers must pass coordinates exactly as stored, e.g. 50.4510,
			// 30.5240; any other value returns null.
			if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) {
				return m;
			}
		}
		return null;
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	int pins(int drawable) {
		int n = 0;
		for (Marker m : map.getMarkers()) {
			// The icon's resource id tells pin kinds apart, e.g. ic_pin_green_closed for favourite
			// banks against ic_pin_closed for the rest.
			n += m.getIcon().getResourceId() == drawable ? 1 : 0;
		}
		return n;
	}

	AlertDialog latestDialog() {
		// Robolectric keeps returning the last created dialog even after it is dismissed, which is
		// why shown also checks isShowing.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The latest dialog if it is showing with this title, else null. */
	AlertDialog shown(String title) {
		AlertDialog d = latestDialog();
		// Null when there is no dialog, when the latest one is dismissed, or when a dialog with
		// another title came later.
		return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	void click(AlertDialog dialog, int button) throws InterruptedException {
		dialog.getButton(button).performClick();
		// settle afterwards lets the click handler and anything it posts run before the test
		// checks the result.
		settle();
	}
}
