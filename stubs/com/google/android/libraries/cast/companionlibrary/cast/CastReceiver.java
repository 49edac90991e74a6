// Stand-in for the Google Cast receiver devices on the local network (a Chromecast running the
// sender's receiver application), which the Play services Cast stack finds and talks to; not a
// Cast Companion Library class. The devices on this machine are named by the system property
// "cast.devices": a comma-separated list of friendly names, each optionally followed by "@" and
// the device's IPv4 address (127.0.0.1 when left out), e.g. "Living Room,Kitchen@192.168.1.20".
// A receiver runs one application session at a time; loaded media is opened over HTTP and read on
// a background thread, and play state, position, duration, volume, mute and text track style are
// kept here. The connected sender hears about changes on the main looper.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one receiver per device id, and each receiver outlives sender connections. A sender
 * attaches a Listener, launches or joins an application, then loads media. Each load raises
 * loadGeneration, so a background reader left from an older load drops its results. Playback is
 * only simulated: the HTTP stream is drained and never decoded. Position is basePosition plus the
 * clock time elapsed while playing, so a real receiver's rendering, stalls and queue are absent
 * here. Changes are posted to the main looper through notifyStatus and notifyVolume. An end check
 * marks the media finished once the clock reaches a known duration.
 */
final class CastReceiver {
    static final String DEVICES_PROPERTY = "cast.devices";
    private static final String TAG = "CastReceiver";
    private static final int SERVICE_PORT = 8009;
    private static final int TIMEOUT_MS = 15000;
    /**
     * These commands are fixed for every media item (pause, seek, volume and mute only), whatever
     * the content is, whereas a real receiver reports what its application allows.
     */
    private static final long SUPPORTED_COMMANDS = MediaStatus.COMMAND_PAUSE | MediaStatus.COMMAND_SEEK
            | MediaStatus.COMMAND_SET_VOLUME | MediaStatus.COMMAND_TOGGLE_MUTE;
    private static final Map<String, CastReceiver> RECEIVERS = new HashMap<>();

    /** What the connected sender hears; every call arrives on the main looper. */
    interface Listener {
        void onMediaLoadResult(int statusCode);

        void onStatusUpdated();

        void onMetadataUpdated();

        void onVolumeChanged(double volume, boolean mute);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CastDevice device;
    private Listener listener;
    private String appId;
    private String sessionId;
    private List<String> namespaces = new ArrayList<>();
    private MediaInfo media;
    private long mediaSessionId;
    private int loadGeneration;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long basePosition;
    private long baseTime;
    private double volume = 1.0;
    private boolean mute;
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };

    private CastReceiver(CastDevice device) {
        this.device = device;
    }

    /** The Cast devices the setting names now, in its order. */
    static List<CastDevice> listDevices() {
        List<CastDevice> devices = new ArrayList<>();
        String setting = System.getProperty(DEVICES_PROPERTY, "");
        for (String entry : setting.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int at = entry.lastIndexOf('@');
            String name = at < 0 ? entry : entry.substring(0, at).trim();
            String host = at < 0 ? "127.0.0.1" : entry.substring(at + 1).trim();
            // The id is a name-based UUID with the dashes removed, not an id the device reports. A
            // given name therefore always gets the same id, and two entries with one name get one
            // id and share one receiver.
            String id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            devices.add(newInstance(CastDevice.class, new Class<?>[]{String.class, String.class,
                            String.class, String.class, String.class, int.class, List.class, int.class,
                            int.class, String.class, String.class, int.class, String.class, byte[].class,
                            String.class},
                    id, host, name, "Chromecast", "1.0", SERVICE_PORT, new ArrayList<WebImage>(),
                    CastDevice.CAPABILITY_VIDEO_OUT | CastDevice.CAPABILITY_AUDIO_OUT, 0, name, null,
                    0, null, null, null));
        }
        return devices;
    }

    /** The device of that id if the setting still names it, else null. */
    static CastDevice findDevice(String deviceId) {
        for (CastDevice device : listDevices()) {
            if (device.getDeviceId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    /** The receiver of a device; it outlives sender connections, like the device itself. */
    static synchronized CastReceiver of(CastDevice device) {
        CastReceiver receiver = RECEIVERS.get(device.getDeviceId());
        if (receiver == null) {
            receiver = new CastReceiver(device);
            RECEIVERS.put(device.getDeviceId(), receiver);
        }
        return receiver;
    }

    static Bundle extrasFor(CastDevice device) {
        Bundle extras = new Bundle();
        device.putInBundle(extras);
        return extras;
    }

    static ApplicationMetadata metadataFor(String appId, List<String> namespaces) {
        return newInstance(ApplicationMetadata.class, new Class<?>[]{String.class, String.class,
                        List.class, List.class, String.class, android.net.Uri.class, String.class,
                        String.class},
                appId, appId, null, new ArrayList<>(namespaces), null, null, null, null);
    }

    // CastDevice and ApplicationMetadata are made only by Play services, through constructors
    // hidden from apps.
    private static <T> T newInstance(Class<T> type, Class<?>[] parameterTypes, Object... args) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    synchronized void attach(Listener listener) {
        this.listener = listener;
    }

    synchronized void detach(Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Starts the application, or joins it when it already runs. Returns true when it was started.
     */
    synchronized boolean launch(String applicationId, List<String> applicationNamespaces) {
        if (applicationId.equals(appId)) {
            return false;
        }
        stopApplication();
        appId = applicationId;
        sessionId = UUID.randomUUID().toString();
        namespaces = new ArrayList<>(applicationNamespaces);
        return true;
    }

    synchronized String getSessionId() {
        return sessionId;
    }

    synchronized boolean isNamespaceSupported(String namespace) {
        return sessionId != null && namespaces.contains(namespace);
    }

    synchronized void stopApplication() {
        if (sessionId != null) {
            unload(MediaStatus.IDLE_REASON_INTERRUPTED);
            appId = null;
            sessionId = null;
            namespaces = new ArrayList<>();
        }
    }

    synchronized void load(MediaInfo info, final boolean autoPlay, long position) {
        final int generation = ++loadGeneration;
        handler.removeCallbacks(endCheck);
        media = copy(info, info.getStreamDuration());
        mediaSessionId++;
        playerState = MediaStatus.PLAYER_STATE_BUFFERING;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        basePosition = Math.max(0, position);
        notifyStatus(true);
        final String url = TextUtils.isEmpty(info.getContentUrl()) ? info.getContentId() : info.getContentUrl();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(generation, url, autoPlay);
            }
        }, "cast-receiver-load");
        reader.setDaemon(true);
        reader.start();
    }

    /** Opens the media over HTTP and reads it to the end, unless another load or a stop comes. */
    private void read(int generation, String url, boolean autoPlay) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
            }
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[16384];
                int n = in.read(buffer);
                if (n < 0) {
                    throw new IOException("No media data at " + url);
                }
                long duration = media(generation) == null ? -1 : probeDuration(url);
                loaded(generation, autoPlay, duration);
                // Bytes are read and dropped until the stream ends or a newer load or an unload
                // changes the generation. Reaching the end of the stream does not finish playback;
                // only the clock-based end check does that.
                while (n >= 0 && media(generation) != null) {
                    n = in.read(buffer);
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read media " + url, e);
            failed(generation);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    private synchronized MediaInfo media(int generation) {
        return generation == loadGeneration ? media : null;
    }

    /** The duration the sender gave, else what the platform's retriever finds in the media. */
    private long probeDuration(String url) {
        MediaInfo info = media(loadGeneration);
        if (info != null && info.getStreamDuration() > 0) {
            return info.getStreamDuration();
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? -1 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    private synchronized void loaded(int generation, boolean autoPlay, long duration) {
        if (generation != loadGeneration || media == null) {
            return;
        }
        if (duration > 0 && duration != media.getStreamDuration()) {
            media = copy(media, duration);
        }
        if (duration > 0 && basePosition > duration) {
            basePosition = duration;
        }
        setPlaying(autoPlay);
        final Listener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onMediaLoadResult(CastStatusCodes.SUCCESS);
                }
            }
        });
        notifyStatus(true);
    }

    /** The receiver's own copy of the media description. */
    private static MediaInfo copy(MediaInfo info, long duration) {
        return new MediaInfo.Builder(info.getContentId())
                .setContentType(info.getContentType())
                .setStreamType(info.getStreamType())
                .setMetadata(info.getMetadata())
                .setMediaTracks(info.getMediaTracks())
                .setTextTrackStyle(info.getTextTrackStyle())
                .setCustomData(info.getCustomData())
                .setStreamDuration(duration)
                .build();
    }

    private synchronized void failed(int generation) {
        if (generation != loadGeneration || media == null) {
            return;
        }
        boolean loading = playerState == MediaStatus.PLAYER_STATE_BUFFERING;
        unload(MediaStatus.IDLE_REASON_ERROR);
        if (loading) {
            final Listener target = listener;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onMediaLoadResult(CastStatusCodes.FAILED);
                    }
                }
            });
        }
    }

    private void unload(int reason) {
        loadGeneration++;
        handler.removeCallbacks(endCheck);
        if (media != null) {
            basePosition = getPosition();
            media = null;
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = reason;
            notifyStatus(true);
        }
    }

    synchronized boolean isMediaLoaded() {
        return media != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    synchronized MediaInfo getMedia() {
        return media;
    }

    synchronized void play() {
        if (isMediaLoaded() && playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPlaying(true);
            notifyStatus(false);
        }
    }

    synchronized void pause() {
        if (isMediaLoaded() && playerState != MediaStatus.PLAYER_STATE_PAUSED) {
            setPlaying(false);
            notifyStatus(false);
        }
    }

    synchronized void stop() {
        unload(MediaStatus.IDLE_REASON_CANCELED);
    }

    synchronized void seek(long position) {
        if (!isMediaLoaded()) {
            return;
        }
        long duration = getDuration();
        basePosition = Math.max(0, duration > 0 ? Math.min(position, duration) : position);
        baseTime = SystemClock.elapsedRealtime();
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            scheduleEndCheck();
        }
        notifyStatus(false);
    }

    /** Position in milliseconds; it advances while playing and stops at the duration. */
    synchronized long getPosition() {
        long position = basePosition;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            position += SystemClock.elapsedRealtime() - baseTime;
        }
        long duration = getDuration();
        return duration > 0 ? Math.min(position, duration) : position;
    }

    /** Duration in milliseconds, 0 with no media, MediaInfo.UNKNOWN_DURATION when not known. */
    synchronized long getDuration() {
        return media == null ? 0 : media.getStreamDuration();
    }

    synchronized void setVolume(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        if (value != volume) {
            volume = value;
            notifyVolume();
        }
    }

    synchronized double getVolume() {
        return volume;
    }

    synchronized void setMute(boolean value) {
        if (value != mute) {
            mute = value;
            notifyVolume();
        }
    }

    synchronized boolean isMute() {
        return mute;
    }

    synchronized void setTextTrackStyle(TextTrackStyle style) {
        if (media == null) {
            throw new IllegalStateException("No current media session");
        }
        media.setTextTrackStyle(style);
        notifyStatus(false);
    }

    /** The status a receiver reports now, or null when no media was loaded in this session. */
    synchronized MediaStatus getStatus() {
        if (media == null && playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_NONE) {
            return null;
        }
        double rate = playerState == MediaStatus.PLAYER_STATE_PLAYING ? 1.0 : 0.0;
        // Active track ids are always empty and repeat is off, and the other optional fields are
        // zero or null.
        return new MediaStatus(media, mediaSessionId, 0, rate, playerState, idleReason, getPosition(),
                SUPPORTED_COMMANDS, volume, mute, new long[0], 0, 0, null,
                MediaStatus.REPEAT_MODE_REPEAT_OFF, null, false, null, null, null, null);
    }

    private void setPlaying(boolean playing) {
        basePosition = getPosition();
        baseTime = SystemClock.elapsedRealtime();
        playerState = playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        if (playing) {
            scheduleEndCheck();
        } else {
            handler.removeCallbacks(endCheck);
        }
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        long duration = getDuration();
        if (duration > 0) {
            handler.postDelayed(endCheck, Math.max(0, duration - getPosition()));
        }
    }

    private synchronized void checkEnd() {
        // With an unknown or zero duration nothing ever marks the media finished, so the position
        // keeps advancing by the clock for as long as it plays.
        if (playerState != MediaStatus.PLAYER_STATE_PLAYING || getDuration() <= 0) {
            return;
        }
        if (getPosition() >= getDuration()) {
            basePosition = getDuration();
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_FINISHED;
            notifyStatus(false);
        } else {
            scheduleEndCheck();
        }
    }

    private void notifyStatus(final boolean metadataChanged) {
        final Listener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    if (metadataChanged) {
                        target.onMetadataUpdated();
                    }
                    target.onStatusUpdated();
                }
            }
        });
    }

    private void notifyVolume() {
        final Listener target = listener;
        final double value = volume;
        final boolean muted = mute;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onVolumeChanged(value, muted);
                }
            }
        });
    }

    CastDevice getDevice() {
        return device;
    }
}
