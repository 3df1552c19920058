/*
 * Client for the YourATM web service, which keeps a client id per install and sends HTTP requests
 * to a base URL taken from a system property, with a built-in default. The constructor loads this
 * id from SharedPreferences or creates it. sendReport posts a form-encoded report tagged with the
 * id. getOutOfServiceReports and hasNewerVersion fetch JSON and use its fields only when success
 * is true. The static helpers only build URLs, for the update download and for ads. Each network
 * method catches its own exceptions, logs them and returns false or 0, so a failure looks the same
 * as a negative answer.
 */
package com.kv.youratm;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YourATMService {
	/**
	 * This is the preference key for the stored client id, and only the constructor reads or
	 * writes it.
	 */
	public static final String CLIENT_UID = "__CLIENT__UID__KEY__";
	
	/**
	 * Read once when the class is initialized; every URL is built as this value followed by a path
	 * that starts with a slash.
	 */
	private static final String ServiceUrl = System.getProperty("youratm.service.url", "http://api.example:2014");
	
	private String mClientId;
	
	/**
	 * The first construction creates cid_youratm4a_ plus a random UUID and saves it; later
	 * constructions reuse the stored value, so the id stays the same until the preferences are
	 * cleared.
	 */
	public YourATMService(SharedPreferences pref) {
		mClientId = pref.getString(CLIENT_UID, null);
		
		if (mClientId == null) {
			mClientId = String.format("cid_youratm4a_%s", UUID.randomUUID().toString());
			pref.edit().putString(CLIENT_UID, mClientId).commit();
		}
	}
	
	public boolean sendReport(int atm, int type) {
		String body = String.format("atm=%d&reportedBy=%s&type=%d", atm, mClientId, type);
		// With ASCII, one character is one byte, so bytes.length is the exact count that
		// fixed-length streaming mode needs.
		byte[] bytes = EncodingUtils.getAsciiBytes(body);
		
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(String.format("%s/reports", ServiceUrl));
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			// The number of bytes written must equal this length exactly, or the output stream
			// throws an IOException.
			connection.setFixedLengthStreamingMode(bytes.length);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();
			
			// Only status 200 counts as success; any other code, including 201, returns false.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (MalformedURLException e) {
			Log.d("YOURATM", "failed(MalformedURLException): " + e.getMessage());
		} catch (IOException e) {
			Log.d("YOURATM", "failed: " + e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		return false;
	}
	
	public int getOutOfServiceReports(int atm) {
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(String.format("%s/reports/%d", ServiceUrl, atm));
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			
			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			
			// The body is read in 1024-byte chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			
			StringBuilder sb = new StringBuilder();
			
			while (read > 0) {
				// Each byte becomes one character, so splitting the body at chunk boundaries
				// cannot break a character.
				sb.append(EncodingUtils.getAsciiString(buffer, 0, read));
				read = in.read(buffer); //fill more data
			}
			
			JSONObject obj = new JSONObject(sb.toString());
			// If the success or count key is missing, a JSONException is thrown, logged, and the
			// method returns 0.
			if (obj.getBoolean("success")) {
				return obj.getInt("count");
			}
		} catch (MalformedURLException e) {
			Log.d("YOURATM", "failed(MalformedURLException): " + e.getMessage());
		} catch (IOException e) {
			Log.d("YOURATM", "failed: " + e.getMessage());
		} catch (JSONException e) {
			Log.d("YOURATM", e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		
		// The result is 0 both when there are no reports and when the request or the parsing
		// fails.
		return 0;
	}
	
	public boolean hasNewerVersion(int localVersion) {
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(String.format("%s/update/version", ServiceUrl));
			
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			
			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			
			StringBuilder sb = new StringBuilder();
			
			while (read > 0) {
				sb.append(EncodingUtils.getAsciiString(buffer, 0, read));
				read = in.read(buffer); //fill more data
			}
			
			JSONObject obj = new JSONObject(sb.toString());
			if (obj.getBoolean("success")) {
				// For example, local 4 and server 5 gives true, while an equal or higher local
				// version gives false.
				return (localVersion < obj.getInt("version"));
			}
		} catch (MalformedURLException e) {
			Log.d("YOURATM", "failed(MalformedURLException): " + e.getMessage());
		} catch (IOException e) {
			Log.d("YOURATM", "failed: " + e.getMessage());
		} catch (JSONException e) {
			Log.d("YOURATM", e.getMessage());
		} finally {
			if (connection != null) 
				connection.disconnect();
		}
		
		return false;
	}
	
	public static String getNewVersionUrl(int localVersion) {
		// For example, localVersion 7 gives the base URL plus /update/download/7, which
		// UpdateService downloads.
		return String.format("%s/update/download/%d", ServiceUrl, localVersion);
	}
	
	public static String getAdContentUrl(int bank, int height, int width) {
		// The path segments come in the order bank, height, width, matching the parameter order.
		return String.format("%s/ad/%d/%d/%d", ServiceUrl, bank, height, width);
	}
	
	public static String getAdUrl(int bank) {
		// Unlike the other URLs, this one ends with a trailing slash.
		return String.format("%s/adopen/%d/", ServiceUrl, bank);
	}
}
