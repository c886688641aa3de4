/*
 * Reads and writes single values in the app's shared preferences file named prefs, reopened with
 * mode 0 (private) on every call. Each put opens an editor, stores one key and calls commit, which
 * writes synchronously and blocks the calling thread until the write finishes. The getters return
 * defValue when the key is absent.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	/**
	 * getBoolean and the other getters throw ClassCastException if the key holds a value of a
	 * different type.
	 */
	public static boolean getBoolean(Context context, String key, boolean defValue) {
		// Reopening by name on each call is cheap because Android caches the SharedPreferences
		// instance per file name.
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		return pref.getBoolean(key, defValue);
	}

	public static float getFloat(Context context, String key, float defValue) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		return pref.getFloat(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		return pref.getInt(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		return pref.getLong(key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		return pref.getString(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static void putInt(Context context, String key, int value) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor e = pref.edit();
		e.putInt(key, value);
		e.commit();
	}

	public static void putLong(Context context, String key, long value) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor e = pref.edit();
		e.putLong(key, value);
		e.commit();
	}

	/**
	 * Passing null as value removes the key, since SharedPreferences.Editor.putString treats null
	 * as a removal.
	 */
	public static void putString(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
