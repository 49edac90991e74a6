/*
 * Static helpers that read and write one private SharedPreferences file for the cast module. There
 * are generic setters and a remover, plus getters and setters for the subtitle opt-out and two
 * hint-shown flags. Each boolean getter here returns false when its key is absent.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.Context;
import android.content.SharedPreferences;

public class CastPreferences {

    public static String DONT_USE_SUBTITLES_KEY = "cast.dontusesubtitles";

    public static SharedPreferences getPrefs(Context context) {
        // Each call asks the Context for the same named file; Android returns one cached instance
        // per file name.
        SharedPreferences settings = context.getSharedPreferences("com.garvelin.cast.prefs", Context.MODE_PRIVATE);
        return settings;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void removePref(Context context, String prefKey) {
        SharedPreferences.Editor appSettingsEditor = getEditor(context);
        appSettingsEditor.remove(prefKey);
        // apply updates memory at once and writes to disk asynchronously, so the call does not
        // block.
        appSettingsEditor.apply();
    }

    public static void setBooleanPref(Context context, String prefKey, boolean val) {
        SharedPreferences.Editor appSettingsEditor = getEditor(context);
        appSettingsEditor.putBoolean(prefKey, val);
        appSettingsEditor.apply();
    }

    public static void setStringPref(Context context, String prefKey, String val) {
        SharedPreferences.Editor appSettingsEditor = getEditor(context);
        appSettingsEditor.putString(prefKey, val);
        appSettingsEditor.apply();
    }

    public static boolean getDontUseSubtitles(Context c) {
        return getPrefs(c).getBoolean(DONT_USE_SUBTITLES_KEY, false);
    }

    public static void setDontUseSubtitles(Context c, boolean use) {
        // The value is stored as given, so passing true makes getDontUseSubtitles return true.
        setBooleanPref(c, DONT_USE_SUBTITLES_KEY, use);
    }

    public static void setIntPref(Context context, String prefName, int style) {
        // Unlike the boolean, string and remove helpers, this one uses commit, which writes to
        // disk synchronously before returning.
        getEditor(context).putInt(prefName, style).commit();
    }

    public static void setLongPref(Context context, String prefName, long setting) {
        getEditor(context).putLong(prefName, setting).commit();
    }

    public static boolean getShowedSubtitlesHint(Context c) {
        return getPrefs(c).getBoolean("cast.showed_subtitles_hint", false);
    }

    public static void setShowedSubtitlesHint(Context c, boolean showed) {
        setBooleanPref(c, "cast.showed_subtitles_hint", showed);
    }

    public static boolean getShowedDozeHint(Context c) {
        return getPrefs(c).getBoolean("cast.showed_doze_hint", false);
    }

    public static void setShowedDozeHint(Context c, boolean showed) {
        setBooleanPref(c, "cast.showed_doze_hint", showed);
    }
}
