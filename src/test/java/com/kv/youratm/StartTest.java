/*
 * Checks the splash screen's install step. startSplash builds Splash2Activity, waits for it to
 * launch the next activity and returns that intent. setUp only clears the helper singleton and
 * does not install a database, so the first test sees a first start. The second test runs the
 * splash twice to show that an installed database is left alone.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.app;
import static com.kv.youratm.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetDatabaseHelper();
	}

	private static Intent startSplash() throws InterruptedException {
		final ShadowActivity splash = shadowOf(Robolectric.buildActivity(Splash2Activity.class).setup().get());
		// The install runs in the background, so the test waits until a start is recorded; peek
		// leaves the intent for getNextStartedActivity.
		waitFor(() -> splash.peekNextStartedActivity() != null);
		return splash.getNextStartedActivity();
	}

	@Test
	public void firstStartInstallsTheBundledDatabaseAndOpensTheMap() throws Exception {
		Intent next = startSplash();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AppTestSupport.bundledCopy().getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select count(1) from atms", null);
		c.moveToFirst();
		// The installed row count equals the bundled file's, so the whole atms table arrived.
		assertEquals(c.getInt(0), new AtmProvider(app()).getAtmsCount());
		db.close();
	}

	@Test
	public void laterStartInstallsNothing() throws Exception {
		startSplash();
		// Deleting one row marks the installed copy: if the second splash installed again, the
		// count would go back to the bundled one.
		AtmDbHelper.getInstance(app()).getWritableDatabase().execSQL("delete from atms where _id = 1");
		int count = new AtmProvider(app()).getAtmsCount();

		Intent next = startSplash();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(count, new AtmProvider(app()).getAtmsCount());
	}
}
