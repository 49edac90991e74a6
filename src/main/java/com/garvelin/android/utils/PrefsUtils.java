/*
 * Gives access to one private SharedPreferences file: getPrefs opens it, getPrefsEditor edits it,
 * and savePref stores one string through that editor.
 */
package com.garvelin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static SharedPreferences getPrefs(Context context){
        // Restore preferences
        SharedPreferences prefs = context.getSharedPreferences(
                "com.garvelin.utils.prefs", 0);
        return prefs;
    }

    public static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void savePref(Context context, String key, String val) {
        SharedPreferences.Editor appSettingsEditor = getPrefsEditor(context);
        appSettingsEditor.putString(key, val);
        // apply() writes to disk in the background, so this returns without waiting on storage.
        appSettingsEditor.apply();
    }
}
