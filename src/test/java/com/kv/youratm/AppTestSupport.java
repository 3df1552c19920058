/*
 * Gives every test the same setup steps. Loading the class sets the service address property,
 * resetDatabaseHelper clears the AtmDbHelper singleton so the next getInstance binds to the
 * current test's application, and installDatabase then installs the bundled sample. waitFor and
 * settle drive Robolectric's paused main looper while real background threads finish. fix feeds a
 * GPS location to the shadow LocationManager, and bundledCopy and newerDatabase build the files
 * that startService hands to WebServiceStub.
 */
package com.kv.youratm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceStub;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: a fresh database helper, the web service's address, waiting, location fixes. */
final class AppTestSupport {

	/** YourATMService reads its address once per class loader, so it is set before any test runs. */
	static final int SERVICE_PORT = freePort();

	static {
		// Runs in the static initializer, that is, on the first use of any member such as app() or
		// installDatabase.
		System.setProperty("youratm.service.url", "http://127.0.0.1:" + SERVICE_PORT);
	}

	private AppTestSupport() {
	}

	private static int freePort() {
		// Port 0 asks the system for any free port; the socket closes at the end of the try, so
		// the number is left for WebServiceStub to take later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The helper is a singleton that keeps the first context: each test gets its own. */
	static void resetDatabaseHelper() throws Exception {
		// Reads the private static field named instance by reflection; set(null, null) works
		// because a static field ignores the receiver.
		Field instance = AtmDbHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void installDatabase() throws Exception {
		resetDatabaseHelper();
		// copyDatabase is called on the fresh helper, so the sample's ids, counts and version that
		// the tests assert on are in place.
		AtmDbHelper.getInstance(app()).copyDatabase();
	}

	/** Runs the main looper, moving its clock on, until the condition holds (background tasks run for real). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds, each of 100 ms looper time plus a 25 ms real sleep, which is 20 s of
		// looper clock and about 5 s of real waiting before the test fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			// The real sleep gives worker threads, such as database loads and HTTP calls, time to
			// post their results back to the looper.
			Thread.sleep(25);
		}
		fail("condition not met in time");
	}

	/** Runs the main looper for a while, for what must not happen. */
	static void settle() throws InterruptedException {
		// Always runs all ten rounds, about 1 s of looper time, since there is no condition to end
		// early.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
	}

	static void fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// The location gets a current timestamp; simulateLocation then hands it to the listeners
		// registered on the shadow LocationManager.
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	static WebServiceStub startService(File database, int version) throws Exception {
		// Always uses SERVICE_PORT, the port the app's address property was set to.
		return new WebServiceStub(SERVICE_PORT, database, version);
	}

	/** A copy of the bundled atms.db in a temporary file. */
	static File bundledCopy() throws Exception {
		// Each call makes a new temporary file; REPLACE_EXISTING is needed because createTempFile
		// has already created it empty.
		File file = File.createTempFile("atms", ".db");
		try (InputStream in = app().getAssets().open("atms.db")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** The bundled file at version 4, with one more ATM (id 50) close to MapTest's fix. */
	static File newerDatabase() throws Exception {
		File file = bundledCopy();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The values follow the column order of atms; the new row lies about 26 m from LAT, LNG,
		// well inside the 2000 m search distance.
		db.execSQL("insert into atms values (50, 50.4502, 30.5232, 9, 'New St', 1, 1)");
		// Raises the version in sys to 4, one above the bundled 3, so the app treats this file as
		// newer.
		db.execSQL("update sys set value = '4' where entry = 'version'");
		db.close();
		return file;
	}
}
