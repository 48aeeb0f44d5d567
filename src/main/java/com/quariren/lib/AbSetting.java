/*
 * Stores and reads int, long and string values in one private SharedPreferences file through
 * static helpers that take a Context. Writes commit synchronously; the int and long helpers print
 * any exception and fall back to the default instead of throwing.
 */
package com.quariren.lib;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbSetting {
	/**
	 * Every helper except getPreference reads and writes this one file.
	 */
	private static final String prefName = "sovc";

	public static SharedPreferences getPreference(Context context, String preferenceName, int mode) {
		return context.getSharedPreferences(preferenceName, mode);
	}
	
	public static SharedPreferences getSharedPrefs(Context context) {
		return getPreference(context, prefName, Context.MODE_PRIVATE);
	}
	
	public static void putInt(Context context, String key, int value) {
		try {
			SharedPreferences.Editor editor = getSharedPrefs(context).edit();
			editor.putInt(key, value);
			// commit writes to storage before returning, on the calling thread.
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
 
	public static int getInt(Context context, String key) {
		try {
			// Without a default, a missing key or a failed read gives 0.
			return getSharedPrefs(context).getInt(key, 0);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
 
		return 0;
	}
 
	public static int getInt(Context context, String key, int defaultValue) {
		try {
			return getSharedPrefs(context).getInt(key, defaultValue);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
 
		return defaultValue;
	}
 
	public static void putLong(Context context, String key, long value) {
		try {
			SharedPreferences.Editor editor = getSharedPrefs(context).edit();
			editor.putLong(key, value);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
 
	public static long getLong(Context context, String key) {
		try {
			return getSharedPrefs(context).getLong(key, 0);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
 
		return 0;
	}
 
	/**
	 * The int default is widened to long.
	 */
	public static long getLong(Context context, String key, int defaultValue) {
		try {
			return getSharedPrefs(context).getLong(key, defaultValue);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
 
		return defaultValue;
	}
 
	public static void putString(Context context, String key, String value) {
		try {
			SharedPreferences.Editor editor = getSharedPrefs(context).edit();
			editor.putString(key, value);
			editor.commit();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
 
	/**
	 * Unlike the numeric getters, exceptions here reach the caller.
	 */
	public static String getString(Context context, String key, String defValue) {
		return getSharedPrefs(context).getString(key, defValue);
	}
 
	public static String getString(Context context, String key) {
		// A missing key reads as an empty string.
		return getString(context, key, "");
	}
}
