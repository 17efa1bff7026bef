/*
 * Keeps one lazily created instance around a single private preferences file and writes each value
 * with its own commit, which saves synchronously before returning.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file for the whole app.
 */
public class SharedPreferencesHelper {

	private static SharedPreferencesHelper instance;
	private final SharedPreferences preferences;

	private SharedPreferencesHelper(Context context) {
		preferences = context.getSharedPreferences("pingme", Context.MODE_PRIVATE);
	}

	public static synchronized SharedPreferencesHelper getInstance(Context context) {
		// The application context keeps the instance from holding an activity; only the first
		// caller's context is used.
		if (instance == null)
			instance = new SharedPreferencesHelper(context.getApplicationContext());
		return instance;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void putPreference(String key, boolean value) {
		// Each put is a separate edit and commit, so a series of puts is not atomic.
		preferences.edit().putBoolean(key, value).commit();
	}

	public void putPreference(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public void putPreference(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * A null value removes the key.
	 */
	public void putPreference(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
