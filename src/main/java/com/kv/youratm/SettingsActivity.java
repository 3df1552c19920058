/*
 * Loads the preference screen from R.xml.prefs and turns three entries into launchers for the
 * about, favourite-bank and credits screens. Each entry is found by key, so prefs must define
 * spec_pref_about, PREF_FAV_BANK and spec_pref_credits, or the listener setup below fails. Each
 * click handler returns false, which leaves further click handling to the preference itself.
 */
package com.kv.youratm;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	public static final String LABELS_KEY = "bank_labels";
	public static final String VALUES_KEY = "bank_values";
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		Preference about = findPreference("spec_pref_about");
		// Captured as a final local so the anonymous listeners can use the activity as the Intent
		// context.
		final SettingsActivity activity = this;
		about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				startActivity(new Intent(activity, AboutActivity.class));
				
				return false;
			}
		});

		// Reuses FavBankActivity's preference key, so the settings entry and the stored favourites
		// share one name.
		Preference bank = findPreference(FavBankActivity.PREF_FAV_BANK);
		bank.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				startActivity(new Intent(activity, FavBankActivity.class));
				
				return false;
			}
		});
		
		Preference credits = findPreference("spec_pref_credits");
		credits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				startActivity(new Intent(activity, CreditsActivity.class));
				
				return false;
			}

			
		});
		
	}
}
