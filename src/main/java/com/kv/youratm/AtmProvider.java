/*
 * Reads ATMs, bank branches and the data version from the database held by the AtmDbHelper
 * singleton. Each nearby search works in three steps. It first computes a latitude/longitude
 * rectangle around the pivot from meters-per-degree at the pivot's latitude. SQLite then filters
 * by that rectangle and the optional flag columns, and only rows whose true distance is below the
 * radius are kept, each labelled with a bank name from two parallel string-array resources. The
 * version is stored as text in the sys table, and replacement database files arrive through
 * updateDatabase.
 */
package com.kv.youratm;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AtmProvider {
	
	private AtmDbHelper mDbHelper;
	private Context mContext;
	private static UriMatcher sUriMatcher = new UriMatcher(0);
	
	static {
		sUriMatcher.addURI("com.kv.youratm", "atms", 1);
	}
	
	public AtmProvider(Context context) {
		mContext = context;
		mDbHelper = AtmDbHelper.getInstance(context);
	}

	/**
	 * bank_ids and bank_names are parallel: the id at position i maps to the name at i. A
	 * duplicate id keeps the last name, and a non-numeric id throws NumberFormatException.
	 */
	public static HashMap<Integer, String> getBanks(Context context) {
		HashMap<Integer, String> banks = new HashMap<Integer, String>();
		String[] bank_names = context.getResources().getStringArray(R.array.bank_names);
		String[] bank_ids = context.getResources().getStringArray(R.array.bank_ids);
		
		for (int i=0; i<bank_ids.length; i++) {
			banks.put(Integer.parseInt(bank_ids[i]), bank_names[i]);
		}
		
		return banks;
	}
	
	/**
	 * Calculates amount of ATMs in database
	 * @return
	 */
	public int getAtmsCount() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String query = "select count(1) from atms;";
		Cursor c = db.rawQuery(query, null);
		// count(1) always returns exactly one row, so this succeeds even on an empty table and
		// gives 0.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}
	
	public List<Atm> getAtmsNear(Location pivot, float radius) {
		// Neither the deposit filter nor the non-stop filter is applied.
		return getAtmsNear(pivot, radius, false, false);
	}
	
	/**
	 * Queries database and returns atms around {@code} Location within distance specified by {@code}radius
	 * @param pivot
	 * @param radius
	 * @return
	 */
	public List<Atm> getAtmsNear(Location pivot, float radius, boolean deposits, boolean non_stop) {
		List<Atm> result = new ArrayList<Atm>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Builds the same id-to-name map as getBanks.
		HashMap<Integer, String> hash_banks = new HashMap<Integer, String>();
		String[] bank_names = mContext.getResources().getStringArray(R.array.bank_names);
		String[] bank_ids = mContext.getResources().getStringArray(R.array.bank_ids);
		
		for (int i=0; i<bank_ids.length; i++) {
			hash_banks.put(Integer.parseInt(bank_ids[i]), bank_names[i]);
		}
		
		double currLat = pivot.getLatitude();
		double currLng = pivot.getLongitude();
		// Converts the radius in meters to degrees. At latitude 60 a degree of latitude is about
		// 111.4 km and a degree of longitude about 55.8 km, so a 1000 m radius gives latDiff of
		// about 0.009 and lngDiff of about 0.018 degrees.
		double latCoef = getLatCoef(currLat);
		double lngCoef = getLngCoef(currLat);
		double latDiff =  radius * (1 / latCoef);
		double latMin = currLat - latDiff;
		double latMax = currLat + latDiff;
		double lngDiff = radius * (1 / lngCoef);
		double lngMin = currLng - lngDiff;
		double lngMax = currLng + lngDiff;
		
		String[] projection = {Atm._ID, Atm.COL_LAT, Atm.COL_LNG, Atm.COL_BANK, Atm.COL_ADDR, Atm.COL_DEPOSIT, Atm.COL_NONSTOP};
		String[] selection = {Double.toString(latMin), Double.toString(latMax), Double.toString(lngMin), Double.toString(lngMax)};
		StringBuilder where = new StringBuilder();
		where.append(Atm.COL_LAT + " > ? and " + Atm.COL_LAT + " < ? AND " + Atm.COL_LNG+" > ? AND " + Atm.COL_LNG+" < ?");
		// A false flag adds no condition, so it means "any", not "must be 0".
		if (deposits) {
			where.append(" AND " + Atm.COL_DEPOSIT + " = 1");
		}
		if (non_stop) {
			where.append(" AND " + Atm.COL_NONSTOP + " = 1");
		}
		Cursor c = db.query(Atm.TABLE_NAME, projection, where.toString(), selection, null, null, null);
		boolean rowNonStop = false, rowDeposit = false;
		
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex(Atm._ID));
				Double lat = c.getDouble(c.getColumnIndex(Atm.COL_LAT));
				Double lng = c.getDouble(c.getColumnIndex(Atm.COL_LNG));
				Integer bank = c.getInt(c.getColumnIndex(Atm.COL_BANK));
				String addr = c.getString(c.getColumnIndex(Atm.COL_ADDR));
				Location loc = new Location("");
				loc.setLatitude(lat);
				loc.setLongitude(lng);
				// A NULL flag counts as false; any positive value counts as true.
				rowDeposit = c.isNull(c.getColumnIndex(Atm.COL_DEPOSIT)) ? false : c.getInt(c.getColumnIndex(Atm.COL_DEPOSIT)) > 0;
				rowNonStop = c.isNull(c.getColumnIndex(Atm.COL_NONSTOP)) ? false : c.getInt(c.getColumnIndex(Atm.COL_NONSTOP)) > 0;
				
				// the bounding box is coarse, keep only ATMs inside the radius
				if (loc.distanceTo(pivot) < radius) {
					// A bank id missing from the resources yields a null bank name.
					String bankTitle = hash_banks.get(bank);
					Atm atm = new Atm(id, lat, lng, bankTitle, bank);
					atm.mNonStop = rowNonStop;
					atm.mDeposit = rowDeposit;
					atm.mAddress = addr;
					result.add(atm);
				}
								
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}
	
	public List<Branch> getBranchesNear(Location pivot, float radius, boolean weekend) {
		List<Branch> result = new ArrayList<Branch>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		HashMap<Integer, String> hash_banks = new HashMap<Integer, String>();
		String[] bank_names = mContext.getResources().getStringArray(R.array.bank_names);
		String[] bank_ids = mContext.getResources().getStringArray(R.array.bank_ids);
		
		for (int i=0; i<bank_ids.length; i++) {
			hash_banks.put(Integer.parseInt(bank_ids[i]), bank_names[i]);
		}
		
		double currLat = pivot.getLatitude();
		double currLng = pivot.getLongitude();
		double latCoef = getLatCoef(currLat);
		double lngCoef = getLngCoef(currLat);
		double latDiff =  radius * (1 / latCoef);
		double latMin = currLat - latDiff;
		double latMax = currLat + latDiff;
		double lngDiff = radius * (1 / lngCoef);
		double lngMin = currLng - lngDiff;
		double lngMax = currLng + lngDiff;
		
		String [] projection = {
				Branch.COL_ID, 
				Branch.COL_LAT, 
				Branch.COL_LNG, 
				Branch.COL_BANK, 
				Branch.COL_ADDR, 
				Branch.COL_NAME, 
				Branch.COL_PHONE, 
				Branch.COL_WEEKEND};
		
		String[] selection = {
				Double.toString(latMin), 
				Double.toString(latMax), 
				Double.toString(lngMin), 
				Double.toString(lngMax)};
		
		StringBuilder where = new StringBuilder();
		
		where.append(Branch.COL_LAT + " > ? and " + Branch.COL_LAT + " < ? AND " + 
					 Branch.COL_LNG + " > ? AND " + Branch.COL_LNG + " < ?");
		
		// As with the ATM flags, false leaves the Weekend column unfiltered.
		if (weekend) {
			where.append(" AND " + Branch.COL_WEEKEND + " = 1");
		}
		
		Cursor c = db.query(
				Branch.TABLE_NAME, 
				projection, 
				where.toString(), 
				selection, 
				null, 
				null, 
				null);
		
		if (c.moveToFirst()) {
			do {
				int id = c.getInt(c.getColumnIndex(Branch.COL_ID));
				Double lat = c.getDouble(c.getColumnIndex(Branch.COL_LAT));
				Double lng = c.getDouble(c.getColumnIndex(Branch.COL_LNG));
				Integer bank = c.getInt(c.getColumnIndex(Branch.COL_BANK));
				String addr = c.getString(c.getColumnIndex(Branch.COL_ADDR));
				String phone = c.getString(c.getColumnIndex(Branch.COL_PHONE));
				String name = c.getString(c.getColumnIndex(Branch.COL_NAME));
				Location loc = new Location("");
				loc.setLatitude(lat);
				loc.setLongitude(lng);
				boolean rowWeekend = 
						c.isNull(c.getColumnIndex(Branch.COL_WEEKEND)) ? 
								false : 
								c.getInt(c.getColumnIndex(Branch.COL_WEEKEND)) > 0;
				
				// The strict distance check drops rows in the rectangle's corners beyond the
				// radius; a row at exactly the radius is also dropped.
				if (loc.distanceTo(pivot) < radius) {
					String bankTitle = hash_banks.get(bank);
					Branch branch = new Branch(id, lat, lng, bankTitle, bank);
					branch.mWeekend = rowWeekend;
					branch.mAddress = addr;
					branch.mName = name;
					branch.mPhone = phone;
					result.add(branch);
				}
			} while (c.moveToNext());
		}
		
		c.close();
		return result;
	}
	
	public int getVersion() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		
		String[] columns = { "value" };
	    String where =  "entry='version'";
	    Cursor cursor = db.query("sys", columns, where, null, null, null, null);
	    if (cursor.moveToFirst()) {
	    	String value = cursor.getString(0);
	    	cursor.close();
	    	// The value is stored as text; a non-numeric value makes parseInt throw.
	    	return Integer.parseInt(value);
	    }
	    cursor.close();
	    
		// When the sys table has no version row, 1 is returned.
		return 1;
	}
	
	public void setVersion(Integer newVersion) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
	    // If no version row exists, the update changes nothing.
	    db.execSQL("update sys set value=? where entry='version';", new Object[] {newVersion});
	}
	
	/**
	 * Updates database with the supplied stream
	 * @param stream
	 * @throws IOException 
	 */
	public void updateDatabase(InputStream stream, DBUpdateProgressListener listener) throws IOException {
		// The helper overwrites the database file and closes the stream when it finishes.
		mDbHelper.copyDatabaseFromStream(stream, listener);
	}
	
	/**
	 * Returns meters per degree of latitude at the given {@code}latitude
	 * @param lat Latitude
	 * @return
	 */
	private double getLatCoef(double lat) {
		float[] real = new float[1];
		// The span is one degree centred on lat along a fixed meridian; distance along a meridian
		// does not depend on which longitude is used.
		Location.distanceBetween(lat - 0.5, 23, lat + 0.5, 23, real);
		return real[0];
	}
	
	/**
	 * Returns meters per degree of longitude at the given {@code}latitude
	 * @param lat Latitude
	 * @return
	 */
	private double getLngCoef(double lat) {
		double lng1 = 23.5;
		double lng2 = 22.5;
		float[ ] real = new float[1];
		// One degree of longitude measured along the parallel at lat; this shrinks toward the
		// poles, widening the longitude span of the search box.
		Location.distanceBetween(lat, lng1, lat, lng2, real);
		return real[0];
	}
}
