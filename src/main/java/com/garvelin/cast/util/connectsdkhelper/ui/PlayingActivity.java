/*
 * Keeps the now-playing views in step with CastSessionManager. onResume registers the activity as
 * a consumer, fills the views from the manager's current values, asks for the play state and
 * starts the repeating position request. onPause stops the timer and removes the registration.
 * Results come back through the MediaEventListener callbacks, which update the state text, title
 * and seek bar. Button clicks go to MediaPlaybackControls, while a seek is sent through the
 * session manager only once the finger leaves the bar.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.MediaPlaybackControls;

/**
 * Now-playing screen: title, play state, position and duration of the cast media, with play/pause,
 * stop, seek and skip back/forward sent through MediaPlaybackControls, and a button that opens
 * AudioRouteDialog to play the cast media's audio on this phone. Opened from the mini
 * controller, the notification and CastSessionManager.startPlayingActivityIfNeeded. While shown it
 * listens to the session and asks for the position once a second.
 */
public class PlayingActivity extends AppCompatActivity implements MediaEventListener, View.OnClickListener {
    /**
     * Interval, in milliseconds, between position requests while the screen is shown.
     */
    private static final long REFRESH_MS = 1000;

    private CastSessionManager sessionManager;
    private MediaPlaybackControls controls;
    private TextView titleView;
    private TextView stateView;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    /**
     * True while a finger is on the seek bar; showPosition then leaves the thumb and position text
     * alone so incoming positions do not pull them away from the drag.
     */
    private boolean userSeeking = false;

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            sessionManager.refreshPosition();
            // The task posts itself again, so it repeats until onPause removes it from the
            // handler.
            UiUtils.getMainHandler().postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playing_activity);
        // The cast picks the getInstance overload that takes a CastPlayerListener, passing no
        // listener.
        sessionManager = CastSessionManager.getInstance((CastPlayerListener) null);
        controls = sessionManager.getPlaybackHelper();
        titleView = (TextView) findViewById(R.id.playing_title);
        stateView = (TextView) findViewById(R.id.playing_state);
        positionView = (TextView) findViewById(R.id.playing_position);
        durationView = (TextView) findViewById(R.id.playing_duration);
        seekBar = (SeekBar) findViewById(R.id.playing_seek);
        playPauseButton = (ImageButton) findViewById(R.id.playing_play_pause);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.playing_stop).setOnClickListener(this);
        findViewById(R.id.playing_rewind).setOnClickListener(this);
        findViewById(R.id.playing_forward).setOnClickListener(this);
        findViewById(R.id.playing_audio_route).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    // During a drag only the label follows the thumb; nothing is sent to the
                    // device until the touch ends.
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                userSeeking = false;
                // Progress is in milliseconds, because showPosition sets the bar's maximum to the
                // duration in milliseconds.
                sessionManager.seekAndRefresh(bar.getProgress());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the state request below, so its answer reaches this activity.
        sessionManager.addConsumer(this);
        refreshAll();
        sessionManager.requestPlayState(null, true);
        UiUtils.getMainHandler().post(refreshTask);
    }

    @Override
    protected void onPause() {
        // Stopped first, so the task cannot ask for positions after the activity stops listening.
        UiUtils.getMainHandler().removeCallbacks(refreshTask);
        sessionManager.removeConsumer(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.playing_play_pause) {
            controls.togglePlayback();
        } else if (id == R.id.playing_stop) {
            controls.stop();
        } else if (id == R.id.playing_rewind) {
            controls.skipBackward();
        } else if (id == R.id.playing_forward) {
            controls.skipForward();
        } else if (id == R.id.playing_audio_route) {
            AudioRouteDialog.show(this);
        }
    }

    private void refreshAll() {
        titleView.setText(sessionManager.getTitle());
        showState(sessionManager.getPlayStatus());
        showPosition(sessionManager.getCurrentPosition());
    }

    private void showState(MediaControl.PlayStateStatus state) {
        stateView.setText(state == null ? "" : state.name());
        // Buffering counts as playing, so the button shows pause while the device loads.
        boolean playing = state == MediaControl.PlayStateStatus.Playing || state == MediaControl.PlayStateStatus.Buffering;
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void showPosition(long position) {
        long duration = sessionManager.getDurationMs();
        durationView.setText(duration > 0 ? formatTime(duration) : "");
        // Seeking is enabled only with a known positive duration and only when the session reports
        // it can seek.
        seekBar.setEnabled(duration > 0 && sessionManager.canSeek());
        if (duration > 0) {
            // The cast to int holds durations up to 2^31 ms, about 24.8 days.
            seekBar.setMax((int) duration);
        }
        // A negative position is treated as unknown and leaves the views as they are.
        if (!userSeeking && position >= 0) {
            positionView.setText(formatTime(position));
            seekBar.setProgress((int) position);
        }
    }

    private static String formatTime(long millis) {
        // Whole seconds only: 83500 ms becomes 83 s and shows as "01:23".
        return DateUtils.formatElapsedTime(millis / 1000);
    }

    @Override
    public void onMediaInfoChanged(MediaInfo mediaInfo) {
        // The title is built from the new media info rather than read back from the manager.
        titleView.setText(sessionManager.buildTitle(mediaInfo));
    }

    @Override
    public void onMediaEvent(MediaInfo mediaInfo, long newPosition, long duration, int errorId, Object errorMessage, int count) {
        // A failed play: the device's message, else the generic one.
        stateView.setText(errorMessage != null ? String.valueOf(errorMessage)
                : getString(R.string.problem_starting_video_playback_error_message));
    }

    @Override
    public void onDeviceConnected(ConnectableDevice connectedDevice) {
        // Called on disconnect: nothing is left to control.
        finish();
    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
    }

    @Override
    public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload connectPayLoad) {
    }

    @Override
    public void onPlayStateChanged(MediaControl.PlayStateStatus state) {
        // The title is read again from the manager with each state change.
        showState(state);
        titleView.setText(sessionManager.getTitle());
    }

    @Override
    public void onPositionChanged(Long position) {
        // The position must not be null; it is unboxed into showPosition's long.
        showPosition(position);
    }

    @Override
    public void onSessionEnded() {
    }

    @Override
    public void onSessionStopped() {
    }

    @Override
    public void onPlaybackFinished() {
    }
}
