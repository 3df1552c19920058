/*
 * Data holder for one ATM row, with the atms table column names that AtmProvider queries and the
 * public fields it fills from each row.
 */
package com.kv.youratm;

import android.provider.BaseColumns;

public class Atm implements BaseColumns {
	
	public static final String TABLE_NAME = "atms";
	public static final String COL_LAT = "LAT";
	public static final String COL_LNG = "LNG";
	public static final String COL_BANK = "BANK";
	/**
	 * Same value as BaseColumns._ID, which AtmProvider puts in its projection.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_ADDR = "ADDR";
	public static final String COL_DEPOSIT = "Deposit";
	public static final String COL_NONSTOP = "NonStop";
	
	public double mLat;
	public double mLng;
	
	/** Bank name */
	public String mBank;
	/** Bank id in database */
	public int mBankId;
	/** Model ID */
	public int mID;
	
	public boolean mDeposit;
	public boolean mNonStop;
	
	public String mAddress;
	
	/**
	 * Leaves every field at its default: 0, false or null.
	 */
	public Atm() {
		
	}
	
	public Atm(int id, double lat, double lng, String bank, int bankId) {
		mLat = lat;
		mLng = lng;
		mBank = bank;
		mBankId = bankId;
		mID = id;
	}
}
