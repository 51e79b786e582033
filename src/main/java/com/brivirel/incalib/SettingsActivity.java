package com.brivirel.incalib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preference XML that UiUtils.openSettings names, over the shared preferences it
 * names, under its title.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getBundleExtra("settingsbundle");
		setTitle(b.getString("preftitle"));
		getPreferenceManager().setSharedPreferencesName(b.getString("prefname"));
		addPreferencesFromResource(b.getInt("prefresid"));
	}
}
