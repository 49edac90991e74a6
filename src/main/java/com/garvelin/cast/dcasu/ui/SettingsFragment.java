/*
 * Shows the app's preference screen and keeps the runtime settings in step with it. If inflating
 * the preferences throws, it removes forward and rewind values stored as integers and tries again;
 * with neither present, it rethrows with a dump of every stored key. The two pause-on-call
 * checkboxes cannot stay checked without phone-state permission; a refused check is remembered as
 * pending so restoreCallPreferences can reapply it once the permission is granted. Each preference
 * change reloads the settings and starts crash reporting when log capture has just been turned on.
 */
package com.garvelin.cast.dcasu.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.playback.AppSettings;

import java.util.Map;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String logTag = SettingsFragment.class.getSimpleName();
    private CheckBoxPreference pauseOnAnsweredCallPref;
    private CheckBoxPreference pauseOnIncomingCallPref;

    private boolean answeredCallPending = false;
    private boolean incomingCallPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            addPreferencesFromResource(R.xml.preferences);
        } catch (RuntimeException ex) {
            Log.w(logTag, ex);
            // Removes only forward and rewind values stored as Integer, then inflates again. With
            // neither present the failure is unexplained, so every key, value and type is logged
            // and carried in the rethrown message.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getDCastApplication());
            Map<String, ?> all = sharedPref.getAll();
            String forwardKey = getString(R.string.pref_key_forward);
            Object forward = all.get(forwardKey);
            String rewindKey = getString(R.string.pref_key_rewind);
            Object rewind = all.get(rewindKey);
            boolean fixed = false;
            if (forward instanceof Integer) {
                fixed = true;
                sharedPref.edit().remove(forwardKey).commit();
            }
            if (rewind instanceof Integer) {
                fixed = true;
                sharedPref.edit().remove(rewindKey).commit();
            }
            if (!fixed) {
                String keys = "";
                for (String key : all.keySet()) {
                    AppLogger.log(key + ":" + all.get(key) + ":" + all.get(key).getClass().getSimpleName());
                    keys += key + ":" + all.get(key) + ":" + all.get(key).getClass().getSimpleName() + " ";
                }
                throw new RuntimeException(keys, ex);
            } else {
                addPreferencesFromResource(R.xml.preferences);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        pauseOnAnsweredCallPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_pause_on_answered_call));
        // When the box reads checked but phone-state permission is missing, it is unchecked and
        // marked pending. Returning false then reports the click as unhandled.
        pauseOnAnsweredCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean allow = true;
                if (pauseOnAnsweredCallPref.isChecked() && !AppConfig.hasPhoneStatePermission(getActivity())) {
                    pauseOnAnsweredCallPref.setChecked(false);
                    answeredCallPending = true;
                    allow = false;
                }
                return allow;
            }
        });

        // Works the same way as the answered-call box, with its own pending flag.
        pauseOnIncomingCallPref = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.pref_key_pause_on_incoming_call));
        pauseOnIncomingCallPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean allow = true;
                if (pauseOnIncomingCallPref.isChecked() && !AppConfig.hasPhoneStatePermission(getActivity())) {
                    pauseOnIncomingCallPref.setChecked(false);
                    incomingCallPending = true;
                    allow = false;
                }
                return allow;
            }
        });
    }

    /**
     * Re-checks only the boxes whose check was refused, and only when permission was granted. Both
     * pending flags are cleared either way, so a denial drops the request.
     */
    protected void restoreCallPreferences(boolean phoneStateGranted) {
        if (phoneStateGranted) {
            if (answeredCallPending) {
                pauseOnAnsweredCallPref.setChecked(true);
            }
            if (incomingCallPending) {
                pauseOnIncomingCallPref.setChecked(true);
            }
        }
        answeredCallPending = false;
        incomingCallPending = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered on resume and removed on stop.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // The old capture-logs value is read before reloading. This way only a switch from off to
        // on starts crash reporting.
        boolean captureLogs = AppSettings.isCaptureLogs();
        AppSettings.loadSettings(getDCastApplication());
        DCastApplication dCastApplication = getDCastApplication();
        AppSettings.loadSettings(dCastApplication);

        if (!captureLogs && AppSettings.isCaptureLogs()) {
            dCastApplication.initCrashReporting();
        }
    }

    private DCastApplication getDCastApplication() {
        return (DCastApplication) getActivity().getApplication();
    }
}
