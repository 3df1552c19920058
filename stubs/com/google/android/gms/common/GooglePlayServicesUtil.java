/* Stand-in for Google Play services (not served by any registry): the licence text call only. */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * Fixed text, unlike the real licence notices.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services stand-in: no third-party licences apply.";
	}
}
