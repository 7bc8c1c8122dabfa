/*
 * Static helpers for the saved volume percentage and for checking connectivity before the app uses
 * the network.
 */
package com.jalrivik.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class RadioSettings {
	public static final String tag = RadioSettings.class.getSimpleName();

	/**
	 * The volume is stored as a string in the private stream_prefs file. With nothing saved it
	 * returns 50; a non-numeric stored value throws NumberFormatException.
	 */
	public static int getVolume(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"stream_prefs", Context.MODE_PRIVATE);
		String stringValue = preferences.getString("key_volumne", "50");
		return Integer.parseInt(stringValue);
	}

	public static void saveVolume(Context context, int volume) {
		String volumeStr = String.valueOf(volume);
		SharedPreferences preferences = context.getSharedPreferences(
				"stream_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("key_volumne", volumeStr);
		editor.commit();
	}

	/**
	 * True when an active network exists and is connected or still connecting, so a connection in
	 * progress counts as available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}
}
