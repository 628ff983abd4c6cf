/*
 * Reads booleans from the app's default SharedPreferences, reached through the application context
 * so no activity is needed; absent keys give false or the given default.
 */
package com.evrivo.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvibex.dictionary.LaunchApplication;

public class Preferences {

	public static boolean getBoolean(final String key) {
		return getBooleanWithDefault(key, false);
	}

	public static boolean getBooleanWithDefault(final String key, final boolean def) {
		return getPreferences().getBoolean(key, def);
	}

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(LaunchApplication.getInstance().getApplicationContext());
	}
}
