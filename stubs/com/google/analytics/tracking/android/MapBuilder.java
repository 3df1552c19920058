/* Stand-in for Google Analytics v3 (not served by any registry): builds the event's fields. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * Leaves out the hit type that the real createEvent sets to event.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder b = new MapBuilder();
		b.mMap.put("&ec", category);
		b.mMap.put("&ea", action);
		b.mMap.put("&el", label);
		b.mMap.put("&ev", value == null ? null : value.toString());
		return b;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
