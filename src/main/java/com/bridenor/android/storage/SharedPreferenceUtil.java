package com.bridenor.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SharedPreferenceUtil {

	/**
	 * Both fields stay null until init(); every other method throws NullPointerException before
	 * that.
	 */
	private static SharedPreferences sharedPreferences;
	/**
	 * One shared editor holds all pending changes until save(), so edits from different callers
	 * are committed together.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * Initialize the SharedPreferences and Editor from the default shared
	 * preferences.
	 * 
	 * @param context
	 */
	public static void init(Context context) {

		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Created once and reused; changes put on it are only visible to readers after save().
			editor = sharedPreferences.edit();

		}

	}

	/**
	 * Put the <code>String</code> data to the shared preferences which be
	 * saved.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putValue(String key, String value) {

		// Staged only: getString and contains do not see this value until save() runs.
		editor.putString(key, value);
	}

	/**
	 * Put the <code>int</code> data to the shared preferences which be saved.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putValue(String key, int value) {

		editor.putInt(key, value);
	}

	/**
	 * Put the <code>long</code> data to the shared preferences which be saved.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putValue(String key, long value) {
		editor.putLong(key, value);
	}

	/**
	 * Put the <code>boolean</code> data to the shared preferences which be
	 * saved.
	 * 
	 * @param key
	 * @param value
	 */
	public static void putValue(String key, boolean value) {
		editor.putBoolean(key, value);

	}

	

	/**
	 * Persist all of the preference to the shared preferences.
	 * <p>
	 * Note: must be invoked after putValue for save.
	 * 
	 * @see {@link #putValue(String, String)}
	 * @see {@link #putValue(String, int)}
	 * @see {@link #putValue(String, long)}
	 * @see {@link #putValue(String, boolean)}
	 * 
	 */
	public static void save() {
		// commit() writes synchronously, so avoid calling this on the main thread when many values
		// are pending.
		editor.commit();
	}

	/**
	 * 
	 * @param key
	 *            - key for which value is required
	 * @param defaultValue
	 *            - default value which will be returned if key doesn't exist
	 * @return
	 */
	public static String getString(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 *            - key for which value is required
	 * @param defaultValue
	 *            - default value which will be returned if key doesn't exist
	 * @return
	 */
	public static int getInt(String key, int defaultValue) {
		return sharedPreferences.getInt(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 *            - key for which value is required
	 * @param defaultValue
	 *            - default value which will be returned if key doesn't exist
	 * @return
	 */
	public static long getLong(String key, long defaultValue) {
		return sharedPreferences.getLong(key, defaultValue);
	}

	/**
	 * 
	 * @param key
	 *            - key for which value is required
	 * @param defaultValue
	 *            - default value which will be returned if key doesn't exist
	 * @return
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	/**
	 * Check key exist in shared preferences or not
	 * 
	 * @param key
	 *            - to check whether exist in shared preferences or not in
	 *            shared preferences
	 * @return true - if key exist otherwise false.
	 */
	public static boolean contains(String key) {
		return sharedPreferences.contains(key);
	}

	/**
	 * 
	 * @return Map of all the values saved in shared preferences
	 */
	public static Map<String, ?> getAll() {
		return sharedPreferences.getAll();
	}

	/**
	 * remove all the values from shared preferences and {@link #save()} the
	 * values.
	 */
	public static void clear() {
		editor.clear();
		// Unlike remove(), clear() commits at once, and so also writes any changes other callers
		// staged but had not saved yet.
		editor.commit();
	}

	/**
	 * remove the values for given key from shared preferences
	 * 
	 * @param key
	 *            - remove the values for key which should be removed
	 */
	public static void remove(String key) {
		// Staged only; save() must follow for the key to be removed.
		editor.remove(key);
	}

	

}
