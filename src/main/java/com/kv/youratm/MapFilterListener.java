/*
 * Callbacks from a filter panel to its host: apply a filter map, be notified as rows change, close
 * the panel, and report the currently applied filters so the panel can restore its checks.
 */
package com.kv.youratm;

import java.util.HashMap;

public interface MapFilterListener {

	public void applyFilters(HashMap<String, Boolean> filters);
	public void filterDidChange(HashMap<String, Boolean> filters);
	public void dismissFilters();
	
	public HashMap<String, Boolean> getAppliedFilters();
}
