package com.draleza.t5s.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.draleza.t5s.App;

/**
 * The app's stored settings, kept in App's SharedPreferences; setup() must run before any other
 * call. The key names double as intent extra names.
 */
public class Preferences {

	public static final String DEVICE_NUMBER = "device_number";
	public static final String FACEBOOK_TOKEN = "facebook_token";
	public static final String OWNER_API_TOKEN = "owner_api_token";
	public static final String OWNER_USER_ID = "owner_user_id";

	private static SharedPreferences prefs;

	public static void setup() {
		// The "t5s" file is private to the app. Calling setup again just looks up the same file.
		prefs = App.getInstance().getSharedPreferences("t5s", Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key.
	 */
	public static void add(String key, String value) {
		// Storing null as a string would be read back as a missing key anyway, so the key is
		// removed instead.
		if (value == null) {
			// apply writes to disk in the background. Reads in this process see the new value at
			// once.
			prefs.edit().remove(key).apply();
		} else {
			prefs.edit().putString(key, value).apply();
		}
	}

	public static void add(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public static void add(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	public static boolean getBoolean(String key) {
		// A key never stored reads as false.
		return prefs.getBoolean(key, false);
	}

	/**
	 * Null when no token is stored.
	 */
	public static String getFacebookToken() {
		return prefs.getString(FACEBOOK_TOKEN, null);
	}

	public static String getOwnerApiToken() {
		// Null when no token is stored.
		return prefs.getString(OWNER_API_TOKEN, null);
	}

	/**
	 * 0 when nobody has signed in on this device.
	 */
	public static long getOwnerUserId() {
		return prefs.getLong(OWNER_USER_ID, 0);
	}
}
