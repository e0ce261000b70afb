package com.garrobex.serialmagickeys;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The keyboard's settings, read by SoftKeyboard from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
