/*
 * Plays the currently cast media's audio on the phone with ExoPlayer, kept roughly in step with
 * the cast device. All state is static, so at most one local player exists: startPhoneAudio stops
 * any previous one, resolves the media uri on an io thread, then builds and starts the player on
 * the main thread. Once the player first reaches READY it seeks to the session's position and
 * tells AudioListeners it is ready. While running, a MediaEventListener registered with the
 * session mirrors the device's Playing and Paused states, and stopPhoneAudio releases the player,
 * the source and that registration.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.MediaUtils;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PhoneAudioPlayer {
    /**
     * Non-null only between a started playback and the next stopPhoneAudio; most methods below
     * check it or isActive before touching the player.
     */
    private static SimpleExoPlayer exoPlayer;
    private static MediaSource mediaSource;
    private static DefaultTrackSelector trackSelector;

    /**
     * Session singleton supplying the media info, position and play-state events this player
     * follows.
     */
    private static final CastSessionManager mediaHelper = CastSessionManager.getInstance((CastPlayerListener) null);
    private static final String logTag = PhoneAudioPlayer.class.getSimpleName();

    public interface AudioListener {
        void onAudioReady();
        void onAudioError(ExoPlaybackException e);
        void onVolumeChanged();
    }

    /**
     * Copy-on-write set, so listeners can be added or removed while a notification loop is
     * iterating; adding the same listener twice keeps one entry.
     */
    private static Set<AudioListener> listeners = new CopyOnWriteArraySet<AudioListener>();

    public static void addListener(AudioListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(AudioListener listener) {
        listeners.remove(listener);
    }

    /**
     * Receives ExoPlayer callbacks for one player instance; its context is used only for error
     * toasts.
     */
    private static class PlayerEventListener implements ExoPlayer.EventListener {

        private final Context context;

        public PlayerEventListener(Context context) {
            this.context = context;
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            Log.i(logTag, parameters.toString());
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {}

        @Override
        public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {
            // Kept for getTrackSelections; reset to null whenever a new playback is built.
            trackSelections = trackSelectionArray;
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i(logTag, "loading changed " + isLoading);
        }

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            Log.i(logTag, "State changed " + playWhenReady + ":" + playbackState);
            // The first READY state after a start triggers the one-time seek to the cast position
            // and the ready notification; earlier state changes, such as buffering, instead ask
            // the session to refresh its position ahead of that sync.
            if (initialSyncPending && playbackState == ExoPlayer.STATE_READY) {
                Log.i(logTag, "Initial sync");
                syncPosition();
                initialSyncPending = false;
                for (AudioListener listener : listeners) {
                    listener.onAudioReady();
                }
            } else if (initialSyncPending) {
                Log.i(logTag, "Attempting to update position");
                mediaHelper.fetchPosition((MediaControl.PositionListener) null);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A player error is shown, passed to every listener, then the whole playback is torn
            // down, so the next attempt must go through startPhoneAudio again.
            Toast.makeText(context, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            for (AudioListener listener : listeners) {
                listener.onAudioError(error);
            }
            Log.w(logTag, error);
            stopPhoneAudio();
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.i(logTag, "onPositionDiscontinuity");
        }

    }

    private static long startTimeMillis = -1;

    // Changed by every stop, so a uri resolved for an earlier start is ignored.
    private static int startGeneration = 0;

    /**
     * Registered with the session only while a player exists; it copies the cast device's Playing
     * and Paused states onto the local player and ignores every other state and event.
     */
    private static MediaEventListener mediaListener = new MediaEventListener() {
        @Override
        public void onMediaInfoChanged(MediaInfo mediaInfo) {

        }

        @Override
        public void onMediaEvent(MediaInfo mediaInfo, long newPosition, long duration, int errorId, Object errorMessage, int count) {

        }

        @Override
        public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload connectPayLoad) {

        }

        @Override
        public void onDeviceConnected(ConnectableDevice connectedDevice) {

        }

        @Override
        public void onPlayStateChanged(MediaControl.PlayStateStatus state) {
            switch (state) {
                case Playing:
                    resumePlayback();
                    break;
                case Paused:
                    pausePlayback();
                    break;
                default:
                    //Do nothing
                    break;

            }
        }

        @Override
        public void onSessionStopped() {

        }

        @Override
        public void onSessionEnded() {

        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {

        }

        @Override
        public void onPlaybackFinished() {

        }

        @Override
        public void onPositionChanged(Long position) {

        }
    };

    /**
     * Only flips playWhenReady when it differs, and only while the player is buffering or ready.
     */
    private static void pausePlayback() {
        if(isActive() && exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    private static void resumePlayback() {
        if(isActive() && !exoPlayer.getPlayWhenReady()) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Set by every start and cleared at the first READY state, so the position sync in
     * onPlayerStateChanged runs once per playback.
     */
    private static boolean initialSyncPending = false;
    private static TrackSelectionArray trackSelections = null;

    public static void startPhoneAudio(final Context context) {
        stopPhoneAudio();
        // Snapshot taken after stopPhoneAudio has advanced the counter; it stays equal to
        // startGeneration only until the next stop.
        final int generation = startGeneration;

        initialSyncPending = true;

        // The local player follows whatever the session is currently casting; without media info
        // or a url there is nothing to play, and the failure is shown, reported and tracked.
        final MediaInfo currentMediaInfo = mediaHelper.getMediaInfo();
        if (currentMediaInfo == null) {
            Toast.makeText(context, R.string.no_video_is_playing_phone_audio_error, Toast.LENGTH_LONG).show();
            AppLogger.reportException(new Exception("Mediainfo is null"));
            AppLogger.trackEvent("phone_audio", "failed_mi", "media_info_null");
            return;
        }

        final ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        final String url = currentMediaInfo.getUrl();

        if (url == null) {
            Toast.makeText(context, R.string.generic_error_contact_support, Toast.LENGTH_LONG).show();
            AppLogger.reportException(new Exception("URL is null"));
            AppLogger.trackEvent("phone_audio", "failed_url", "url_null");
            return;
        }

        Observable.create(new ObservableOnSubscribe<Uri>() {
            @Override
            public void subscribe(ObservableEmitter<Uri> d) throws Exception {
                Uri uri = null;
                // A non-empty result from resolveString is used as a local file path; otherwise
                // the url, after formatName, is parsed as a network uri. This lookup runs on the
                // io scheduler and the result is delivered on the main thread.
                String localFile = mediaHelper.getAppUtils().resolveString(url);
                if (TextUtils.isEmpty(localFile)) {
                    //Not a local file use plain url
                    uri = Uri.parse(mediaHelper.getAppUtils().formatName(url));
                } else {
                    //Local file
                    uri = Uri.fromFile(new File(localFile));
                }
                d.onNext(uri);
                d.onComplete();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer() {

            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object o) {
                // A stop or a newer start happened while the uri was resolving, so this result is
                // dropped.
                if (generation != startGeneration) {
                    return;
                }
                Uri uri = (Uri) o;
                startPlayback(uri);
            }

            public void startPlayback(Uri uri) {
                trackSelections = null;

                final DefaultDataSourceFactory dataFactory = new DefaultDataSourceFactory(context, "phoneaudio");

                // The source type follows the cast media's MIME type: HLS, then DASH, and any
                // other type goes to the extractor-based progressive source.
                if (MediaUtils.isHlsMime(currentMediaInfo.getMimeType())) {
                    mediaSource = new HlsMediaSource(uri, dataFactory, null, null);
                } else if (MediaUtils.isDashMime(currentMediaInfo.getMimeType())) {
                    mediaSource = new DashMediaSource(uri, dataFactory, new DefaultDashChunkSource.Factory(dataFactory), null, null);
                } else {
                    mediaSource = new ExtractorMediaSource(uri, dataFactory, extractorsFactory, null, null);
                }

                trackSelector = new DefaultTrackSelector();

                // The event listener is attached before prepare so no state change from preparing
                // is missed.
                exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl());
                exoPlayer.addListener(new PlayerEventListener(context));
                exoPlayer.prepare(mediaSource);

                // From here on the cast device's play and pause changes drive this player through
                // mediaListener.
                mediaHelper.addConsumer(mediaListener);

                exoPlayer.setPlayWhenReady(true);

                // Seeks to the session's position immediately; the READY callback repeats the sync
                // once the media is loaded.
                syncPosition();

                AppLogger.trackEvent("phone_audio", "started", null);

                startTimeMillis = System.currentTimeMillis();
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(logTag, "Unable to start audio for " + url, throwable);
                AppLogger.reportException(throwable);
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public static long getCurrentPosition() {
        return exoPlayer != null ? exoPlayer.getCurrentPosition() : -1;
    }

    public static void seekTo(long position) {
        if(exoPlayer != null) {
            exoPlayer.seekTo(position);
        }
    }

    /**
     * Adjusts the music stream by a raw step count, not a percentage; AudioManager receives flags
     * 0, so no system volume UI is shown.
     */
    public static void changeVolume(Context context, int increment) {
        if (isActive()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + increment, 0);
            for (AudioListener listener : listeners) {
                listener.onVolumeChanged();
            }
        }
    }

    public static void setVolumePercent(Context context, int percent) {
        if (isActive()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Example: a maximum of 15 and 50 percent gives 15 * 50 / 100 = 7 with integer
            // division; negative percentages become 0.
            int streamNewVolume = streamMaxVolume * (percent > 0 ? percent : 0) / 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamNewVolume, 0);
            for (AudioListener listener : listeners) {
                listener.onVolumeChanged();
            }
        }
    }

    public static int getVolumePercent(Context context) {
        int volumePercent = -1;
        if (isActive()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Example: volume 7 of 15 gives 46.67, truncated to 46; -1 means no active playback.
            volumePercent = (int) (100f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        return volumePercent;
    }

    public static void stopPhoneAudio() {
        // Advanced before anything else, including when no player exists yet, which covers a stop
        // that arrives while the uri is still resolving.
        startGeneration++;
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            // Tracks the listening time in whole minutes, so 150000 ms elapsed reports 2.
            AppLogger.trackEvent("phone_audio", "stopped", String.valueOf((System.currentTimeMillis() - startTimeMillis) / (60 * 1000)));
        }
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }

        // Unregistered unconditionally, so the session stops forwarding play states even if no
        // start completed.
        mediaHelper.removeConsumer(mediaListener);
    }

    public static void syncPosition() {
        // Moves the local player to the position the session currently reports; does nothing when
        // no player exists.
        long positionLong = mediaHelper.getCurrentPosition();
        seekTo(positionLong);
    }

    public static boolean isActive() {
        boolean result = false;
        if(exoPlayer != null) {
            final int state = exoPlayer.getPlaybackState();
            // Active means buffering or ready; an idle or ended player, or none at all, is
            // inactive.
            result = state != ExoPlayer.STATE_ENDED && state != ExoPlayer.STATE_IDLE;
        }
        return result;
    }

    public static boolean isPlaying () {
        // Only READY counts, so this is true while paused in READY and false while buffering.
        return exoPlayer != null && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    public static void seekRelative(long millisToMove) {
        if(isActive()) {
            long currentPosition = getCurrentPosition();
            // Example: at 5000 ms, moving -10000 gives -5000, which is clamped to 0.
            long newPosition = currentPosition + millisToMove;
            if (newPosition < 0) {
                newPosition = 0;
            }
            seekTo(newPosition);
        }
    }

    public static TrackGroupArray getTrackGroups() {
        return exoPlayer == null ? null : exoPlayer.getCurrentTrackGroups();
    }

    /**
     * Changes the selector's parameters, which ExoPlayer applies to the running playback; does
     * nothing before a start.
     */
    public static void setPreferredAudioLanguage(String preferredAudioLanguage) {
        if (exoPlayer != null && trackSelector != null) {
            final DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
            trackSelector.setParameters(parameters.withPreferredAudioLanguage(preferredAudioLanguage));
        }
    }

    public static TrackSelectionArray getTrackSelections() {
        return trackSelections;
    }
}
