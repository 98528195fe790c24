/*
 * Settings screen that builds its preference list from the settings XML resource and has no code
 * of its own.
 */
package com.zallezo.roku_remote_gear.acts;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zallezo.roku_remote_gear.R;

public class SettingsAct extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
