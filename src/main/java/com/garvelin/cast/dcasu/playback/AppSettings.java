/*
 * Holds app preferences in static fields so any code can read them without a Context. loadSettings
 * copies each value out of the default SharedPreferences, applying defaults and repairing skip
 * intervals that do not parse. Until it first runs, the getters return the field initializers,
 * which are 0 for both skip intervals. savePreference writes one boolean and then reloads
 * everything, and the consent helpers are built on it.
 */
package com.garvelin.cast.dcasu.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.dcasu.R;

public class AppSettings {
	
	private static final String TAG = AppSettings.class.getName();
	
	/**
	 * Each static flag here and below is overwritten by loadSettings; its initializer only matters
	 * before the first load.
	 */
	private static boolean disableReporting = false;
	
	private static boolean keepWakeLock = false;
	
	private static boolean alwaysProxy = false;
	
	private static boolean promptSubtitles = false;
	
	private static boolean pauseOnIncomingCall = false;
	
	private static boolean pauseOnAnsweredCall = false;
	
	public static boolean isErrorReportingDisabled() {
		return disableReporting;
	}
	
	public static boolean isKeepWakeLock() {
		return keepWakeLock;
	}
	
	public static boolean isAlwaysProxy() {
		return alwaysProxy;
	}

	public static boolean isPromptSubtitles() {
		return promptSubtitles;
	}

	public static boolean isPauseOnIncomingCall() {
		return pauseOnIncomingCall;
	}

	public static boolean isPauseOnAnsweredCall() {
		return pauseOnAnsweredCall;
	}

	/**
	 * The getters reflect stored values only after this has run; savePreference also reruns it
	 * after every write.
	 */
	public static void loadSettings(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The skip intervals are stored as strings, so each is parsed here. A value such as "abc"
		// is reported and overwritten with the default, so later loads read "15".
		int skipForward = 15;
		try {
			String forwardStr = sharedPref.getString(ctx.getString(R.string.pref_key_forward), "15");
			try {
				skipForward = Integer.parseInt(forwardStr);
			} catch (NumberFormatException ex) {
				Log.w(TAG, "Error converting number " + forwardStr, ex);
				
				AppLogger.reportException(new Exception("Unable to convert " + 
														forwardStr, ex));
				// commit() writes synchronously, so the repaired value is already stored when the
				// interval is cached below.
				sharedPref.edit().putString(ctx.getString(R.string.pref_key_forward), String.valueOf(skipForward)).commit();
			}
		} catch (ClassCastException ex) {
			AppLogger.log(sharedPref.getAll().toString());
			Log.w(TAG, ex);
			AppLogger.reportException(ex);
		}
		
		forwardSeconds = skipForward;
		
		// Same parse-and-repair sequence as the forward interval, with a default of 30 seconds.
		int skipBack = 30;
		String rewindSecondsKey = ctx.getString(R.string.pref_key_rewind);
		try {
			String backString = sharedPref.getString(rewindSecondsKey, "30");
			try {
				skipBack = Integer.parseInt(backString);
			} catch (NumberFormatException ex) {
				Log.w(TAG, "Error converting number " + backString, ex);
				
				AppLogger.reportException(new Exception("Unable to convert " + backString, ex));
				sharedPref.edit().putString(rewindSecondsKey, String.valueOf(skipBack)).commit();
			}
		} catch (ClassCastException ex) {
			AppLogger.log(sharedPref.getAll().toString());
			Log.w(TAG, ex);
			AppLogger.reportException(ex);
		}
		
		rewindSeconds = skipBack;
		
		// The stored preference is phrased negatively, so it is inverted here: an absent key reads
		// false and thumbnails are generated.
		generateThumbnails = !sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_dont_generate_thumbnails), false);
		
		autoProxy = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_auto_proxy), true);
		
		alwaysProxy = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_always_proxy), false);
		
		pauseOnIncomingCall = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_pause_on_incoming_call), false);
		
		pauseOnAnsweredCall = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_pause_on_answered_call), false);
		
		promptSubtitles = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_prompt_subtitles), false);
		
		useModifiedMime = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_enable_other_mime_types), true);
		
		keepWakeLock = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_wake_lock), false);

		checkLiveStream = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_check_live_stream), true);

		captureLogs = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_capture_android_logs), false);

		disableReporting = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_disable_error_reporting), false);
		
		openPlaybackControl = 
		sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_open_playback_control), true);

		useSrtW1252 = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_use_w_1252_for_srt), false);

        disablePersonalizedAds = sharedPref.getBoolean(ctx.getResources().getString(R.string.pref_key_disable_personalized_ads), false);
	}

	
	/**
	 * Both intervals are in seconds and stay 0 until loadSettings has run.
	 */
	private static int forwardSeconds;
	
	private static int rewindSeconds;
	
	private static boolean generateThumbnails = true;
	
	public static int getForwardSeconds() {
		return forwardSeconds;
	}

	public static int getRewindSeconds() {
		return rewindSeconds;
	}

	public static boolean isGenerateThumbnails() {
		return generateThumbnails;
	}
	
	private static boolean autoProxy = true;
	
	public static boolean isAutoProxy() {
		return autoProxy;
	}
	
	private static boolean captureLogs = false;
	
	public static boolean isCaptureLogs() {
		return captureLogs;
	}
	
	private static boolean useModifiedMime = true;
	
	public static boolean isUseModifiedMime() {
		return useModifiedMime;
	}
	
	private static boolean checkLiveStream = true;
	
	public static boolean isCheckLiveStream() {
		return checkLiveStream;
	}

	private static boolean openPlaybackControl = true;
	
	public static boolean isOpenPlaybackControl() {
		return openPlaybackControl;
	}

	/**
	 * commit() writes synchronously, so the following loadSettings sees the new value; every other
	 * cached setting is refreshed at the same time.
	 */
	public static void savePreference(Context context, String prefKey, boolean pref) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(prefKey, pref);
		editor.commit();
		loadSettings(context);
	}

    public static void setDisablePersonalizedAds(Context context, boolean pref) {
        savePreference(context, context.getString(R.string.pref_key_disable_personalized_ads), pref);
    }

    public static void setDisableErrorReporting(Context context, boolean pref) {
        savePreference(context, context.getString(R.string.pref_key_disable_error_reporting), pref);
    }
	
	private static boolean useSrtW1252 = false;
	
	public static boolean isUseSrtW1252() {
		return useSrtW1252;
	}

    private static boolean disablePersonalizedAds = false;

    /**
     * Each allow flag is stored inverted, as its disable preference. Each setter commits and
     * reloads on its own, so the settings are loaded twice.
     */
    public static void savePrivacyConsent(Context context,
                                          boolean allowErrorReporting,
                                          boolean allowDomainReporting, boolean allowAdsPersonalized) {
        setDisablePersonalizedAds(context, !allowAdsPersonalized);
        setDisableErrorReporting(context, !allowErrorReporting);
        //What should we do with domain reporting ?
    }

    public static boolean isDisablePersonalizedAds() {
        return disablePersonalizedAds;
    }
}
