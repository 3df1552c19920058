/*
 * Atm subclass for a bank branch. It adds the branches table column names and name, phone and
 * weekend fields, which AtmProvider.getBranchesNear sets after construction.
 */
package com.kv.youratm;

public class Branch extends Atm {
	public static final String TABLE_NAME = "branches";

	public static final String COL_ID = "_id";
	public static final String COL_LAT = "LAT";
	public static final String COL_LNG = "LNG";
	public static final String COL_BANK = "BANK";
	public static final String COL_ADDR = "ADDR";
	public static final String COL_NAME = "Name";
	public static final String COL_PHONE = "Phone";
	/**
	 * A positive value in this column sets mWeekend, and NULL counts as false.
	 */
	public static final String COL_WEEKEND = "Weekend";
	
	public String mName;
	public String mPhone;
	public boolean mWeekend;
	
	public Branch(int id, double lat, double lng, String bankName, int bankID) {
		super(id, lat, lng, bankName, bankID);
	}
	
}
