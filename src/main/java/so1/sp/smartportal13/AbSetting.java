/*
 * Stores and reads app settings in one private SharedPreferences file named "sovc", opened again
 * on each call through getSharedPreferences. Typed get/put pairs wrap the editor, and the user id,
 * name, phone number and badge count accessors only fix the key. Writes use apply, so later reads
 * see the new value at once while the disk write happens in the background.
 */
package so1.sp.smartportal13;

import android.content.Context;
import android.content.SharedPreferences;

public class AbSetting {
	/**
	 * Preference keys. removeAll clears the first three but leaves BADGE_COUNT, so the badge count
	 * survives it.
	 */
	static final String USER_ID = "userid",
		USER_NAME = "username",
		PHONE_NUMBER = "phoneNumber",
		BADGE_COUNT = "badge_count";
	
	static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("sovc", Context.MODE_PRIVATE);
	}
	
	public static int getInt(Context context, String key, int dft) {
		return getSharedPreferences(context).getInt(key, dft);
	}
	
	/**
	 * A missing key yields 0, so callers cannot tell a stored 0 from an absent value.
	 */
	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}
	
	public static void putInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public static long getLong(Context context, String key, long dft) {
		return getSharedPreferences(context).getLong(key, dft);
	}
	
	public static long getLong(Context context, String key) {
		return getLong(context, key, 0);
	}
	
	public static void putLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	public static String getString(Context context, String key, String dft) {
		return getSharedPreferences(context).getString(key, dft);
	}
	
	public static void putString(Context context, String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	/**
	 * An absent key returns "" instead of null, so the user id, name and phone accessors give ""
	 * before anything is stored.
	 */
	public static String getString(Context context, String key) {
		return getString(context, key, "");
	}
	
	public static String getUserId(Context context) {
		return getString(context, USER_ID);
	}
	
	public static void putUserId(Context context, String value) {
		putString(context, USER_ID, value);
	}
	
	public static String getUserName(Context context) {
		return getString(context, USER_NAME);
	}
	
	public static void putUserName(Context context, String value) {
		putString(context, USER_NAME, value);
	}
	
	public static String getPhoneNumber(Context context) {
		return getString(context, PHONE_NUMBER);
	}
	
	public static void putPhoneNumber(Context context, String value) {
		putString(context, PHONE_NUMBER, value);
	}

	public static int getBadgeCount(Context context) {
		return getInt(context, BADGE_COUNT);
	}

	public static void putBadgeCount(Context context, int value) {
		putInt(context, BADGE_COUNT, value);
	}

	/**
	 * All three removals go into one editor and are applied together.
	 */
	public static void removeAll(Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		editor.remove(USER_ID);
		editor.remove(USER_NAME);
		editor.remove(PHONE_NUMBER);
		editor.apply();
	}
}
