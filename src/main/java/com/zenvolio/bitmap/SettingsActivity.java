/*
 * Shows a settings screen built from the preferences XML resource; the keys it writes, such as
 * update_freq and useNew, decide what MainActivity does on its next start.
 */
package com.zenvolio.bitmap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
