/*
 * Reads and writes strings in the private SharedPreferences file named "preferences", which is
 * separate from the app's default preferences.
 */
package com.telvalin.smile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's string settings, kept in its SharedPreferences. */
public class PreferencesProviderWrapper {
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		// commit writes to disk before returning, so a read right after sees the value; its
		// success flag is dropped.
		prefs.edit().putString(key, value).commit();
	}
}
