/*
 * Shows the credits screen: onCreate only sets the activity_credits layout, so all the shown text
 * comes from that resource.
 */
package com.kv.youratm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen showing the credits text.
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
	}
}
