package com.garvelin.cast.dcasu.playback;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings2 {

	/**
	 * Mode 0 is MODE_PRIVATE. Every helper here reads and writes this one named file, so keys
	 * written elsewhere are not visible.
	 */
	public static SharedPreferences getPrefs(Context act) {
		return act.getSharedPreferences(
				"com.garvelin.cast.dcasu.app_settings", 0);
	}

	public static SharedPreferences.Editor getEditor(final Context act) {
		return getPrefs(act).edit();
	}

	//Convenience methods so we can make sure to apply the underlying editor
	public static void remove(final Context act, final String key) {
		SharedPreferences.Editor editor = getEditor(act);
		editor.remove(key);
		editor.apply();
	}

	public static void putBoolean(final Context act, final String key, final boolean val) {
		SharedPreferences.Editor editor = getEditor(act);
		editor.putBoolean(key, val);
		editor.apply();
	}

	public static void putString(final Context act, final String key, final String val) {
		SharedPreferences.Editor editor = getEditor(act);
		editor.putString(key, val);
		editor.apply();
	}

	/**
	 * Each key is removed with its own edit and apply.
	 */
	public static void clearSavedSelection(Context ctx) {
		remove(ctx, "saved.directory");
		remove(ctx, "saved.server.id");
	}


	
}
