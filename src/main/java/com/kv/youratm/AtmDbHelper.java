/*
 * Manages a single prebuilt SQLite file, atms.db, which is replaced whole from assets or from a
 * stream instead of being built with SQL, so onCreate and onUpgrade do nothing. needsDbInstall
 * reads the version text from the sys table and asks for a fresh copy when it is below 3 or cannot
 * be read. copyDatabaseFromStream first opens and closes the database so the file exists at the
 * database path, then overwrites it with the stream's bytes, reporting progress to an optional
 * listener.
 */
package com.kv.youratm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AtmDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Lazily created singleton; every later getInstance call returns the helper built with the
	 * first context passed.
	 */
	private static AtmDbHelper instance = null;
	public static final String DATABASE_NAME = "atms.db";
	public static final int VERSION = 1;
	
	private final Context mContext;
	
	
	public static AtmDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AtmDbHelper(context);
		}
		return instance;
	}
	
	private AtmDbHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void copyDatabase() throws IOException {
		InputStream is = mContext.getAssets().open(DATABASE_NAME);
		copyDatabaseFromStream(is, null);
	}
	
	public boolean needsDbInstall() {
		try {
			SQLiteDatabase db = getReadableDatabase();
			String query = "select value from sys where entry = 'version';";
			Cursor c = db.rawQuery(query, null);
			String v = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			// A missing version row leaves v null, and parseInt then throws NumberFormatException,
			// so the catch below reports that an install is needed.
			int ver = Integer.parseInt(v);
			return ver < 3;
		} catch (SQLiteException | NumberFormatException ex) {
			return true;
		}
	}
	
	public void copyDatabaseFromStream(InputStream is, DBUpdateProgressListener listener) throws IOException {
			//Open the empty db as the output stream
			getReadableDatabase().close();
			
			OutputStream myOutput = new FileOutputStream(mContext.getDatabasePath(DATABASE_NAME).getPath());
		try {
			//transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			// The total comes from available() at the start, which for some streams is only the
			// count readable without blocking.
			int downloaded = 0, all = is.available();
			int length = is.read(buffer);
			do {
				if (listener != null) {
					// The running byte count goes to the listener after each chunk; a 2500-byte
					// stream reports 1024, 2048, then 2500.
					downloaded += length;
					listener.onProgress(all, downloaded);
				}
				myOutput.write(buffer, 0, length);
				length = is.read(buffer);
			} while (length > 0);
			
			myOutput.flush();
		} finally {
			//Close the streams
			myOutput.close();
			// Both the output file and the caller's input stream are closed here, even when the
			// copy fails.
			is.close();
		}
	}
}
