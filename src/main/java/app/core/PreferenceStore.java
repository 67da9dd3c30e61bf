/*
 * Reads and writes four app settings in the default SharedPreferences, each getter paired with a
 * setter on the same key. Getters fall back to defaults when a key was never written: auto-save
 * off, debug off, haptic feedback on, and a scan count of 6. Setters use apply(), which updates
 * the in-memory values at once and writes to disk in the background, so a getter called right
 * after a setter already sees the new value.
 */
package app.core;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceStore {
	public static boolean isAutoSaveEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_save_enabled", false);
	}

	public static boolean isDebugEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debug_enabled", false);
	}

	public static boolean isHapticFeedbackEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("haptic_feedback", true);
	}

	public static int getScanCountSetting(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("scan_count_db3", 6);
	}

	public static void setAutoSaveEnabled(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_save_enabled", value).apply();
	}

	public static void setDebugEnabled(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("debug_enabled", value).apply();
	}

	public static void setHapticFeedbackEnabled(Context context, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("haptic_feedback", value).apply();
	}

	public static void setScanCountSetting(Context context, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("scan_count_db3", value).apply();
	}
}
