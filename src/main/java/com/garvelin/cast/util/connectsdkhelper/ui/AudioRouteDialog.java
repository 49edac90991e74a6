/*
 * Builds and shows a dialog for playing a cast session's audio on the phone through
 * PhoneAudioPlayer, next to a slider for the cast device's own volume. show inflates the layout
 * and wires the on/off switch, relative and manual seeking, sync, volume bars and the language
 * spinner. When the dialog appears it registers a PhoneAudioPlayer listener and a
 * CastSessionManager consumer, both held in static fields and removed again on dismiss.
 * refreshDialog keeps the position label current once a second while phone audio is active, and
 * can poll for a while as audio starts. Because this state is static, a later dialog's listeners
 * replace an earlier one's in these fields.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.garvelin.android.utils.DateTimeUtils;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.PhoneAudioPlayer;

import java.util.ArrayList;
import java.util.List;

public class AudioRouteDialog {
    private static final String logTag = AudioRouteDialog.class.getSimpleName();
    /**
     * Registered in the show callback and removed by the dismiss listener; null before the first
     * show and after each dismiss.
     */
    private static MediaEventListener castListener;
    /**
     * Fetched once when the class loads and shared by every dialog this class shows.
     */
    private static CastSessionManager castController = CastSessionManager.getInstance(null);
    /**
     * Set once the language spinner has been decided for the current playback. show clears it, and
     * updateOnLabel clears it whenever phone audio is off, so the spinner is rebuilt on the next
     * activation.
     */
    private static boolean tracksLoaded = false;
    private static PhoneAudioPlayer.AudioListener playbackCallback = null;

    public static void show(final Activity activity) {
        // The spinner is hidden again below for this new dialog, so the tracks must be evaluated
        // again.
        tracksLoaded = false;

        final View customView = activity.getLayoutInflater().inflate(R.layout.route_audio_to_phone_dialog, null);
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(activity).customView(customView, false);
        builder.positiveText(R.string.close_dialog_button).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Both listeners are unregistered and the static fields cleared, so later player
                // or cast callbacks stop updating this dialog's views.
                if (playbackCallback != null) {
                    PhoneAudioPlayer.removeListener(playbackCallback);
                    playbackCallback = null;
                }
                if (castListener != null) {
                    castController.removeConsumer(castListener);
                    castListener = null;
                }
            }
        });

        final Dialog dialog = builder.build();
        final NestedScrollView scroll = (NestedScrollView) customView.findViewById(R.id.scroll);
        final TextView onLabel = (TextView) customView.findViewById(R.id.on_label);
        final SwitchCompat onSwitch = (SwitchCompat) customView.findViewById(R.id.on_switch);
        Button syncAttempt = (Button) customView.findViewById(R.id.attempt_to_sync);
        final TextInputLayout manualLayout = (TextInputLayout) customView.findViewById(R.id.manual_layout);
        final EditText manuallySet = (EditText) customView.findViewById(R.id.manual_value);
        final TextView currentPosition = (TextView) customView.findViewById(R.id.current_time);
        final SeekBar phoneVolume = (SeekBar) customView.findViewById(R.id.phone_volume);

        phoneVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reach the player. syncPhoneVolume's setProgress also fires this
                // listener, but with fromUser false, so the reading is not sent back to the
                // player.
                if (fromUser) {
                    PhoneAudioPlayer.setVolumePercent(activity, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar castVolume = (SeekBar) customView.findViewById(R.id.cast_device_volume);

        castVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same guard as the phone bar: progress set by syncCastVolume is not sent back to
                // the cast device.
                if (fromUser) {
                    castController.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final TextView languageLabel = (TextView) customView.findViewById(R.id.language_label);
        final AppCompatSpinner tracks = (AppCompatSpinner) customView.findViewById(R.id.audio_tracks);
        // Stays hidden until populateAudioTracks finds more than one audio choice.
        tracks.setVisibility(View.GONE);
        languageLabel.setVisibility(View.GONE);

        updateOnLabel(onLabel);

        // Each amount view stores itself in the card's tag when clicked. The click on audio_one
        // below picks a default, so the card has a tag before plus or minus can read it;
        // parseTagAmount fails on a null tag.
        setupAmountChoices(customView, R.id.audio_tenth, R.id.audio_one, R.id.audio_half, R.id.audio_five);

        //Everything is linked after this so this will set up the buttons
        customView.findViewById(R.id.audio_one).callOnClick();

        final View card = customView.findViewById(R.id.card);
        View.OnClickListener seek = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card's tag is the selected amount view, and that view's tag is a number of
                // seconds. For example, a tag of "5" with minus gives -5, and seekRelative gets
                // -5000 ms.
                Double secs = parseTagAmount((View) card.getTag());
                if (v.getId() == R.id.minus) {
                    secs = secs * -1;
                }
                PhoneAudioPlayer.seekRelative((long) (secs * 1000));
                // keepTrying is false here, so nothing is retried if audio isn't active. If it is
                // active, this starts a once-a-second refresh chain.
                refreshDialog(currentPosition, onLabel, dialog, false, 0, tracks, languageLabel);
            }
        };

        customView.findViewById(R.id.plus).setOnClickListener(seek);
        customView.findViewById(R.id.minus).setOnClickListener(seek);

        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on starts phone audio only if it isn't already active. It
                // then refreshes with keepTrying true, so the dialog polls each second until the
                // player reports active.
                if (isChecked) {
                    if (!PhoneAudioPlayer.isActive()) {
                        PhoneAudioPlayer.startPhoneAudio(activity);
                    }
                    refreshDialog(currentPosition, onLabel, dialog, true, 0, tracks, languageLabel);
                    applyScrollState(scroll, true, 1f);

                } else {
                    PhoneAudioPlayer.stopPhoneAudio();
                    // Off disables every control inside the scroll area and dims it to 0.54 alpha;
                    // on restores full alpha and enables them.
                    applyScrollState(scroll, false, 0.54f);
                }
            }
        });
        //Defaults to current state

        boolean playing = PhoneAudioPlayer.isActive();
        // If this changes the checked state, the listener above runs as well; when audio is
        // already active it won't be started again. The explicit calls below set the scroll state
        // either way, which covers the case where no callback fires.
        onSwitch.setChecked(playing);
        if (playing) {
            applyScrollState(scroll, true, 1f);
        } else {
            applyScrollState(scroll, false, 0.54f);
        }

        syncAttempt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneAudioPlayer.syncPosition();
            }
        });

        manuallySet.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key code is tested, so both the down and up events of Enter land in
                // this branch and are consumed.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String syncMin = manuallySet.getText().toString().trim();
                    if (!TextUtils.isEmpty(syncMin)) {
                        try {
                            // The entry is in minutes and may be fractional: 1.5 becomes 1.5 * 60
                            // * 1000 = 90000 ms.
                            double mins = Double.parseDouble(syncMin);


                            PhoneAudioPlayer.seekTo((long) (mins * 60 * 1000));

                            // The field is disabled after a successful seek.
                            manualLayout.setEnabled(false);
                        } catch (NumberFormatException e) {
                            Log.w(logTag, e);
                            // Text that isn't a number gets the same error under the field as an
                            // empty entry does, and no seek happens.
                            manualLayout.setError(activity.getString(R.string.must_enter_a_minute_value_only));
                        }
                    } else {
                        manualLayout.setError(activity.getString(R.string.must_enter_a_minute_value_only));
                    }
                    return true;
                }
                return false;
            }
        });
        // When the activity is no longer alive nothing is shown, and the listeners in the show
        // callback are never registered.
        if (UiUtils.isActivityAlive(activity)) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The listener is created only once the dialog is on screen, and the dismiss
                    // listener in show removes it.
                    playbackCallback = new PhoneAudioPlayer.AudioListener() {

                        @Override
                        public void onAudioReady() {
                            refreshDialog(currentPosition, onLabel, dialog, false, 0, tracks, languageLabel);
                            syncPhoneVolume(activity, phoneVolume);
                        }

                        @Override
                        public void onVolumeChanged() {
                            syncPhoneVolume(activity, phoneVolume);
                        }

                        // Error callbacks are posted to the UI thread before they touch views or
                        // open the error dialog.
                        @Override
                        public void onAudioError(final ExoPlaybackException error) {
                            //Update the position
                            UiUtils.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDialog(currentPosition, onLabel, dialog, false, 0, tracks, languageLabel);
                                    DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_error_dialog_title), error.toString());
                                }
                            });
                        }
                    };

                    PhoneAudioPlayer.addListener(playbackCallback);

                    // This is the first refresh after the dialog becomes visible. Before show,
                    // isShowing would be false and refreshDialog would only update the label.
                    AudioRouteDialog.refreshDialog(currentPosition, onLabel, dialog, false, 0, tracks, languageLabel);

                    DialogUtils.setDialogWidth(dialog);

                    // While the dialog has focus, the hardware volume keys change the phone audio
                    // volume on key down. Key up and all other keys are passed on.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                    PhoneAudioPlayer.changeVolume(activity, AudioManager.ADJUST_RAISE);
                                    return true;
                                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                                    PhoneAudioPlayer.changeVolume(activity, AudioManager.ADJUST_LOWER);
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    //Sync up devices
                    syncVolumes(activity, phoneVolume, castVolume);

                    // Of these callbacks only onSessionEnded does anything: it re-reads the cast
                    // volume into its bar.
                    castListener = new MediaEventListener() {
                        @Override
                        public void onMediaInfoChanged(MediaInfo mediaInf0) {

                        }

                        @Override
                        public void onMediaEvent(MediaInfo mediaInfo, long newMaxPosition, long startPositionFromBridge, int type, Object caster, int litePlayerSessionId) {
                        }

                        @Override
                        public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload connectPayLoad) {

                        }

                        @Override
                        public void onDeviceConnected(ConnectableDevice device) {

                        }

                        @Override
                        public void onPlayStateChanged(MediaControl.PlayStateStatus playStatus) {

                        }

                        @Override
                        public void onPlaybackFinished() {

                        }

                        @Override
                        public void onSessionEnded() {
                            //Update the volume
                            syncCastVolume(castVolume);
                        }

                        @Override
                        public void onPositionChanged(Long newPosition) {

                        }

                        @Override
                        public void onSessionStopped() {

                        }

                        @Override
                        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {

                        }
                    };

                    castController.addConsumer(castListener);

                }
            });
            dialog.show();
        }
    }

    /**
     * getVolume is scaled by 100 to give the bar's progress, so 0.35 shows as 35.
     */
    private static void syncCastVolume(SeekBar castVolume) {
        castVolume.setProgress((int)(castController.getVolume() * 100));
    }

    private static void syncVolumes(Context ctx, SeekBar phoneVolume, SeekBar castVolume) {
        // When the session can't control volume, the bar is disabled and keeps whatever progress
        // it last had.
        if (castController.canControlVolume()) {
            castVolume.setEnabled(true);
            syncCastVolume(castVolume);
        } else {
            castVolume.setEnabled(false);
        }
        syncPhoneVolume(ctx, phoneVolume);
    }

    private static void syncPhoneVolume(Context ctx, SeekBar phoneVolume) {
        int phoneCurrentVolume = PhoneAudioPlayer.getVolumePercent(ctx);
        // Negative readings are clamped to 0 before they are set as progress.
        if (phoneCurrentVolume < 0) {
            phoneCurrentVolume = 0;
        }
        phoneVolume.setProgress(phoneCurrentVolume);
    }

    /**
     * The body runs only while the phone player is playing and tracksLoaded is clear. It sets the
     * flag before deciding, so a stream with no usable choice is not rechecked on every
     * once-a-second refresh.
     */
    protected static void populateAudioTracks(AppCompatSpinner tracks, TextView languageLabel) {
        if (!tracksLoaded && PhoneAudioPlayer.isPlaying()) {

            TrackGroupArray audioTracks = PhoneAudioPlayer.getTrackGroups();
            tracksLoaded = true;
            // The spinner is shown when there is more than one track group, or one group with several formats.
            if ((audioTracks != null) && audioTracks.length > 0 && (audioTracks.length != 1 || audioTracks.get(0).length > 1)) {
                // The currently selected formats that have a non-empty language are collected, so
                // the matching spinner entry can be preselected.
                TrackSelectionArray currentTrackSelections = PhoneAudioPlayer.getTrackSelections();
                List<Format> audioLangs = new ArrayList<>();
                for (int i = 0; i < currentTrackSelections.length; i++) {
                    TrackSelection trackSelection = currentTrackSelections.get(i);
                    if (trackSelection != null) {
                        Format selectedFormat = trackSelection.getSelectedFormat();
                        if (selectedFormat != null && !TextUtils.isEmpty(selectedFormat.language)) {
                            audioLangs.add(trackSelection.getSelectedFormat());
                        }
                    }
                }
                final List<String> languages = new ArrayList<>();
                int defaultSelection = -1;
                // Every format whose language is non-null is added, so spinner positions index
                // languages, not track groups or formats. Formats without a language are skipped
                // and repeated languages are kept. defaultSelection ends on the last selected
                // format found.
                for(int i = -0; i < audioTracks.length; i++) {
                    TrackGroup trackGroup = audioTracks.get(i);
                    for (int j = 0; j < trackGroup.length; j++) {
                        Format format = trackGroup.getFormat(j);
                        String lang = format.language;
                        if (lang != null) {
                            languages.add(lang);
                            if (audioLangs.contains(format)) {
                                defaultSelection = languages.size() - 1;
                            }
                        }
                    }

                }
                if (!languages.isEmpty()) {
                    // The adapter and the listener share the same languages list, so a spinner
                    // position maps straight to the string passed to setPreferredAudioLanguage.
                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(tracks.getContext(), R.layout.route_audio_to_phone_track_item, languages);
                    tracks.setAdapter(spinnerArrayAdapter);
                    tracks.setVisibility(View.VISIBLE);
                    languageLabel.setVisibility(View.VISIBLE);
                    tracks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            PhoneAudioPlayer.setPreferredAudioLanguage(languages.get(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            //Do nothing
                        }
                    });
                    // Position 0 is not set explicitly. For example, with two languages where the
                    // second is selected, defaultSelection is 1 and the spinner moves to it.
                    if (defaultSelection > 0) {
                        tracks.setSelection(defaultSelection);
                    }
                }
            } else {
                tracks.setVisibility(View.GONE);
                languageLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * UiUtils enables or disables every child of the group, and the group's alpha is set to
     * stateValue; the callers pass 1 for on and 0.54 for off.
     */
    protected static void applyScrollState(ViewGroup scroll, boolean state, float stateValue) {
        UiUtils.setChildrenEnabled(state, scroll);
        scroll.setAlpha(stateValue);
    }

    /**
     * This also clears tracksLoaded whenever phone audio is inactive, so stopping and restarting
     * audio repopulates the spinner.
     */
    protected static void updateOnLabel(TextView onLabel) {
        boolean status = PhoneAudioPlayer.isActive();
        onLabel.setText(status ? R.string.route_audio_on_this_device_on_label : R.string.route_audio_on_this_device_off_label);
        if (!status) {
            tracksLoaded = false;
        }

    }

    /**
     * Reads v's tag as a String and parses it as a double. A null or non-numeric tag throws, and a
     * tag that isn't a String fails the cast.
     */
    @NonNull
    public static Double parseTagAmount(View v) {
        String tag = (String) v.getTag();
        return Double.parseDouble(tag);
    }

    /**
     * Makes the given views a single-choice group. Clicking one stores that view in the card's tag
     * and shades it with black_12_percent, and resets the others to white.
     */
    private static void setupAmountChoices(final View customView, final int... items) {
        final View card = customView.findViewById(R.id.card);
        for (final int id : items) {
            View v = customView.findViewById(id);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i : items) {
                        View item = customView.findViewById(i);
                        if (i == v.getId()) {
                            card.setTag(v);
                            item.setBackgroundColor(ContextCompat.getColor(customView.getContext(), R.color.black_12_percent));
                        } else {
                            item.setBackgroundColor(ContextCompat.getColor(customView.getContext(), R.color.white));
                        }
                    }
                }
            });
        }
    }

    /**
     * First updates the on/off label. While the dialog is showing and phone audio is active, it
     * writes the formatted position, schedules itself again 1000 ms later and lets
     * populateAudioTracks run. Otherwise it hides the position when audio is off and, if
     * keepTrying is set, retries each second with tryCount + 1. Starting from 0, the call made
     * with tryCount 30 schedules nothing more, so there are at most 30 retries, about 30 seconds.
     */
    public static void refreshDialog(final TextView currentPosition, final TextView onLabel, final Dialog dialog, final boolean keepTrying, final int tryCount, final AppCompatSpinner tracks, final TextView languageLabel) {
        updateOnLabel(onLabel);
        if (dialog != null && dialog.isShowing() && PhoneAudioPlayer.isActive()) {
            String position = DateTimeUtils.formatDuration(PhoneAudioPlayer.getCurrentPosition());
            currentPosition.setText(currentPosition.getContext().getString(R.string.current_position_audio_dialog, position));
            currentPosition.setVisibility(View.VISIBLE);
            // Each call that gets here starts its own chain. The repeat passes keepTrying false,
            // so the chain ends at the first refresh that finds the dialog hidden or audio
            // inactive.
            currentPosition.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshDialog(currentPosition, onLabel, dialog, false, 0, tracks, languageLabel);
                }
            }, 1000);
            populateAudioTracks(tracks, languageLabel);
        } else {
            if (!PhoneAudioPlayer.isActive()) {
                currentPosition.setVisibility(View.GONE);
            }
            if (keepTrying && tryCount < 30) {
                currentPosition.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshDialog(currentPosition, onLabel, dialog, keepTrying, tryCount + 1, tracks, languageLabel);
                    }
                }, 1000);
            }
        }
    }
}
