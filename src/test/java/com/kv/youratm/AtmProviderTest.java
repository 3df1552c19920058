/*
 * Checks AtmProvider's queries against the bundled sample. setUp reinstalls the database and
 * centres every query on MapScreen's LAT, LNG. ids turns a result into a sorted set, so the
 * assertions ignore query order. The tests cover the radius cut, the two flag filters, branch
 * queries and the version read from sys.
 */
package com.kv.youratm;

import static com.kv.youratm.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeSet;

/** The queries the map rests on, against the bundled sample data. */
@RunWith(RobolectricTestRunner.class)
public class AtmProviderTest {

	AtmProvider provider;
	Location centre = new Location("");

	@Before
	public void setUp() throws Exception {
		AppTestSupport.installDatabase();
		provider = new AtmProvider(app());
		centre.setLatitude(MapTest.LAT);
		centre.setLongitude(MapTest.LNG);
	}

	static TreeSet<Integer> ids(List<? extends Atm> atms) {
		// A TreeSet sorts the ids and drops duplicates, so toString gives a stable string such as
		// [1, 2, 3].
		TreeSet<Integer> ids = new TreeSet<Integer>();
		for (Atm atm : atms) {
			ids.add(atm.mID);
		}
		return ids;
	}

	@Test
	public void onlyAtmsInsideTheRadiusAreReturned() {
		assertEquals("[1, 2, 3, 4, 5, 6]", ids(provider.getAtmsNear(centre, 2000)).toString());
		// At 1000 m ids 4 to 6 drop out, so they lie between 1000 and 2000 m from the centre.
		assertEquals("[1, 2, 3]", ids(provider.getAtmsNear(centre, 1000)).toString());
		assertEquals("[1, 2, 3]", ids(provider.getBranchesNear(centre, 2000, false)).toString());
	}

	@Test
	public void flagFiltersKeepOnlyRowsWithTheFlagSetAndANullFlagReadsAsOff() {
		// A true flag narrows the result to rows with that flag set; both true gives [1, 6], the
		// overlap of the two single-flag sets.
		assertEquals("[1, 2, 6]", ids(provider.getAtmsNear(centre, 2000, true, false)).toString());
		assertEquals("[1, 3, 5, 6]", ids(provider.getAtmsNear(centre, 2000, false, true)).toString());
		assertEquals("[1, 6]", ids(provider.getAtmsNear(centre, 2000, true, true)).toString());
		assertEquals("[1, 3]", ids(provider.getBranchesNear(centre, 2000, true)).toString());
		for (Atm atm : provider.getAtmsNear(centre, 2000)) {
			// ATM 5 is missing from the first-flag result above, and its mDeposit must read false
			// rather than failing.
			if (atm.mID == 5) {
				assertFalse(atm.mDeposit);
			}
		}
	}

	@Test
	public void theVersionIsReadFromSysAndIsOneWithoutARow() {
		assertEquals(3, provider.getVersion());
		// With the sys table emptied, getVersion falls back to 1.
		AtmDbHelper.getInstance(app()).getWritableDatabase().execSQL("delete from sys");
		assertEquals(1, provider.getVersion());
	}
}
