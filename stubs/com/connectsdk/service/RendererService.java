// Stand-in helper for ConnectSDK's TV services: this class is the device, a media renderer that fetches the media over HTTP.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays media as a renderer would: playMedia/displayImage open the URL on a background thread and
 * answer once the response arrives (an HTTP status of 400 or more, or an unreachable or bad URL,
 * is an error); the body is then read to its end, as streaming. Play state starts Buffering,
 * becomes Playing, and Finished when the position reaches the duration. The position (ms) runs
 * with the clock (SystemClock.elapsedRealtime) while Playing. The duration (ms) is the one passed
 * to playMedia when above 0, else Content-Length at a nominal 1 Mbit/s (125 bytes per ms), else
 * unknown (0, and playback never finishes by itself). Volume runs 0.0-1.0 (start 0.5). A command
 * outside the kind's capability list answers NotSupportedServiceCommandError. Kinds that pair
 * (webOS, Netcast) ask for a PIN on connect while DiscoveryManager's pairing level is ON; the
 * right PIN is the system property connectsdk.pin (default "1234"). A media's subtitle track
 * (SubtitleInfo URL) is fetched whole when the media opens, as a device that shows it would;
 * getSubtitleUrl/getSubtitleText tell what it got. What the device read of the
 * current media is kept (getReceived: each URL fetched, with up to RECEIVED_LIMIT bytes of its
 * body); an HLS playlist (#EXTM3U) is followed as a player does: its variant playlists, key URIs
 * and segments are fetched in order.
 */
public abstract class RendererService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    public static final String PIN_PROPERTY = "connectsdk.pin";
    private static final long SKIP_MS = 10000;
    private static final float VOLUME_STEP = 0.05f;

    private final List<URLServiceSubscription<?>> subscriptions = new CopyOnWriteArrayList<URLServiceSubscription<?>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable finishCheck = new Runnable() {
        @Override
        public void run() {
            checkFinished();
        }
    };
    private final Runnable stateNotifier = new Runnable() {
        @Override
        public void run() {
            notifyState();
        }
    };

    private boolean awaitingPin = false;
    private int generation = 0;
    private MediaInfo media;
    private String subtitleUrl;
    private String subtitleText;
    private static final int RECEIVED_LIMIT = 1 << 20;
    private final Map<String, byte[]> received = new LinkedHashMap<String, byte[]>();
    private boolean image;
    private boolean loop;
    private PlayStateStatus state = PlayStateStatus.Idle;
    private long durationMs;
    private long positionBase;
    private long playingSince;
    private volatile boolean streaming;
    private float volume = 0.5f;
    private boolean mute;

    protected RendererService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /** This kind's capability names. */
    protected abstract String[] rendererCapabilities();

    /** How this kind pairs: NONE, or the type it asks for on connect. */
    protected PairingType pairingType() {
        return PairingType.NONE;
    }

    @Override
    protected void updateCapabilities() {
        setCapabilities(new ArrayList<String>(Arrays.asList(rendererCapabilities())));
    }

    // ---- connection and pairing

    @Override
    public boolean isConnectable() {
        return pairingType() != PairingType.NONE;
    }

    private boolean pairingOn() {
        try {
            return DiscoveryManager.getInstance().getPairingLevel() == DiscoveryManager.PairingLevel.ON;
        } catch (Error e) {
            return false;
        }
    }

    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }
        if (pairingType() != PairingType.NONE && pairingOn()) {
            synchronized (this) {
                awaitingPin = true;
            }
            if (getListener() != null) {
                getListener().onPairingRequired(this, pairingType(), null);
            }
        } else {
            super.connect();
        }
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        synchronized (this) {
            if (!awaitingPin) {
                return;
            }
            awaitingPin = false;
        }
        // In this stub the key is checked against a system property; with ConnectSDK the TV itself
        // shows the key and judges the key that is sent back.
        if (System.getProperty(PIN_PROPERTY, "1234").equals(pairingKey)) {
            super.connect();
        } else if (getListener() != null) {
            getListener().onConnectionFailure(this, new ServiceCommandError(401,
                    "Pairing key refused by " + getServiceName(), null));
        }
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            awaitingPin = false;
        }
        super.disconnect();
    }

    @Override
    public boolean isKeepWakeLock() {
        return streaming;
    }

    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> capabilityMethod) {
        if (capabilityMethod.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        } else if (capabilityMethod.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (capabilityMethod.equals(VolumeControl.class)) {
            return getVolumeControlCapabilityLevel();
        }
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    private boolean refuse(String capability, ResponseListener<?> listener) {
        if (!hasCapability(capability)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return true;
        }
        if (!isConnected()) {
            Util.postError(listener, new ServiceCommandError(0, "Not connected", null));
            return true;
        }
        return false;
    }

    private static ServiceCommandError noMedia() {
        return new ServiceCommandError(0, "There is no media currently available", null);
    }

    // ---- MediaPlayer

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityPriorityLevel.NORMAL;
    }

    @Override
    public void displayImage(String url, String mimeType, String title, String description, String iconSrc,
                             LaunchListener listener) {
        displayImage(new MediaInfo(url, mimeType, title, description, null), listener);
    }

    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                          boolean shouldLoop, LaunchListener listener) {
        playMedia(new MediaInfo(url, mimeType, title, description, null), shouldLoop, listener);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        if (!refuse(Display_Image, listener)) {
            load(mediaInfo, 0, 0, false, true, listener);
        }
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        playMedia(mediaInfo, 0, -1, shouldLoop, listener);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, long startPosition, long duration, boolean shouldLoop,
                          LaunchListener listener) {
        String mime = mediaInfo == null ? null : mediaInfo.getMimeType();
        String capability = mime != null && mime.startsWith("audio") ? Play_Audio : Play_Video;
        if (!refuse(capability, listener)) {
            load(mediaInfo, Math.max(0, startPosition), duration, shouldLoop, false, listener);
        }
    }

    /**
     * This stub downloads the media itself, on a daemon thread, and plays it against its own
     * clock; ConnectSDK's services instead send the URL to the TV, which fetches and plays it.
     */
    private void load(final MediaInfo info, final long start, final long duration, final boolean shouldLoop,
                      final boolean isImage, final LaunchListener listener) {
        if (info == null || info.getUrl() == null) {
            Util.postError(listener, new ServiceCommandError(0, "No media URL", null));
            return;
        }
        final int gen;
        synchronized (this) {
            gen = ++generation;
            received.clear();
            media = info;
            image = isImage;
            loop = shouldLoop;
            durationMs = duration > 0 ? duration : 0;
            positionBase = start;
            state = PlayStateStatus.Buffering;
        }
        notifyState();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(info.getUrl(), gen, duration, listener);
            }
        }, "connectsdk-renderer-" + getServiceName());
        reader.setDaemon(true);
        reader.start();
    }

    private void fetch(String url, int gen, long duration, LaunchListener listener) {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    String message = ((HttpURLConnection) connection).getResponseMessage();
                    failed(gen, listener, new ServiceCommandError(code, "HTTP " + code + " " + message, null));
                    return;
                }
            }
            long length = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            synchronized (this) {
                if (gen != generation) {
                    in.close();
                    Util.postError(listener, new ServiceCommandError(0, "Replaced by newer media or stopped", null));
                    return;
                }
                if (duration <= 0 && length > 0 && !image) {
                    durationMs = length / 125;
                }
                state = PlayStateStatus.Playing;
                playingSince = SystemClock.elapsedRealtime();
                streaming = true;
            }
            // This stub downloads the subtitle track itself as well; with ConnectSDK the subtitle
            // URL goes to the device along with the media.
            fetchSubtitle(gen);
            LaunchSession session = LaunchSession.launchSessionForAppId(getServiceName());
            session.setSessionType(LaunchSession.LaunchSessionType.Media);
            session.setService(this);
            scheduleFinishCheck();
            Util.postSuccess(listener, new MediaLaunchObject(session, this));
            notifyState();
            notifyMediaInfo();
            String body = readBody(url, in, gen);
            if (body.startsWith("#EXTM3U")) {
                followPlaylist(url, body, gen, 0);
            }
        } catch (IOException | RuntimeException e) {
            failed(gen, listener, new ServiceCommandError(0, "Unable to open " + url + ": " + e, e));
        } finally {
            synchronized (this) {
                if (gen == generation) {
                    streaming = false;
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** Reads the current media's subtitle track, if it has one, to its end (UTF-8 text). */
    private void fetchSubtitle(int gen) {
        String url;
        synchronized (this) {
            url = gen == generation && media != null && media.getSubtitleInfo() != null
                    ? media.getSubtitleInfo().getUrl() : null;
            subtitleUrl = url;
            subtitleText = null;
        }
        if (url == null) {
            return;
        }
        try (InputStream in = new URL(url).openStream()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            synchronized (this) {
                if (gen == generation) {
                    subtitleText = text;
                }
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("RendererService", "Unable to fetch subtitle " + url, e);
        }
    }

    /** The subtitle URL of the media playing, or null. */
    public synchronized String getSubtitleUrl() {
        return subtitleUrl;
    }

    /** The subtitle text fetched for the media playing, or null when none was fetched. */
    public synchronized String getSubtitleText() {
        return subtitleText;
    }

    /** The media as received (each URL fetched, in order, with the start of its body). */
    public synchronized Map<String, byte[]> getReceived() {
        return new LinkedHashMap<String, byte[]>(received);
    }

    /** Reads the body to its end (or until the media changes), keeping its start; returns that start as text. */
    private String readBody(String url, InputStream in, int gen) throws IOException {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                synchronized (this) {
                    if (gen != generation) {
                        break;
                    }
                    if (kept.size() < RECEIVED_LIMIT) {
                        kept.write(buffer, 0, Math.min(n, RECEIVED_LIMIT - kept.size()));
                        received.put(url, kept.toByteArray());
                    }
                }
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            if (gen == generation && !received.containsKey(url)) {
                received.put(url, new byte[0]);
            }
        }
        return new String(kept.toByteArray(), "UTF-8");
    }

    /** Fetches what an HLS playlist names (URI="..." attributes and URI lines), nested playlists too. */
    private void followPlaylist(String playlistUrl, String playlist, int gen, int depth) {
        for (String line : playlist.split("\r?\n")) {
            String uri = line.trim();
            if (uri.startsWith("#")) {
                int at = uri.indexOf("URI=\"");
                uri = at < 0 ? "" : uri.substring(at + 5, uri.indexOf('"', at + 5));
            }
            synchronized (this) {
                if (uri.isEmpty() || gen != generation) {
                    continue;
                }
            }
            HttpURLConnection part = null;
            try {
                String partUrl = new URL(new URL(playlistUrl), uri).toString();
                part = (HttpURLConnection) new URL(partUrl).openConnection();
                part.setConnectTimeout(15000);
                part.setReadTimeout(30000);
                if (part.getResponseCode() < 400) {
                    String body = readBody(partUrl, part.getInputStream(), gen);
                    if (body.startsWith("#EXTM3U") && depth < 3) {
                        followPlaylist(partUrl, body, gen, depth + 1);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a part the device can't fetch is skipped, as a player skips a bad segment
            } finally {
                if (part != null) {
                    part.disconnect();
                }
            }
        }
    }

    private void failed(int gen, LaunchListener listener, ServiceCommandError error) {
        boolean current;
        synchronized (this) {
            current = gen == generation;
            if (current) {
                media = null;
                state = PlayStateStatus.Idle;
            }
        }
        Util.postError(listener, error);
        if (current) {
            notifyState();
        }
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        if (!refuse(Close, listener)) {
            stopPlayback();
            Util.postSuccess(listener, null);
        }
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (refuse(MediaInfo_Get, listener)) {
            return;
        }
        MediaInfo info = currentInfo();
        if (info == null) {
            Util.postError(listener, noMedia());
        } else {
            Util.postSuccess(listener, info);
        }
    }

    /** What the device holds of the media: URL, type, title, description and images (no subtitle). */
    private synchronized MediaInfo currentInfo() {
        if (media == null) {
            return null;
        }
        return new MediaInfo(media.getUrl(), media.getMimeType(), media.getTitle(), media.getDescription(),
                media.getImages());
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        return subscribe(MediaInfo_Subscribe, "info", listener);
    }

    // ---- MediaControl

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.NORMAL;
    }

    /** Position now, in ms; also turns Playing into Finished at the end of the media. */
    private synchronized long position() {
        // In this stub the position is worked out from the local clock; ConnectSDK's services ask
        // the device for it over the network.
        long position = positionBase;
        if (state == PlayStateStatus.Playing && !image) {
            position += SystemClock.elapsedRealtime() - playingSince;
            if (durationMs > 0 && position >= durationMs) {
                if (loop) {
                    position %= durationMs;
                } else {
                    position = durationMs;
                    positionBase = durationMs;
                    state = PlayStateStatus.Finished;
                    Util.runOnUI(stateNotifier);
                }
            }
        }
        return position;
    }

    private void checkFinished() {
        boolean playing;
        synchronized (this) {
            position();
            playing = state == PlayStateStatus.Playing;
        }
        if (playing) {
            scheduleFinishCheck();
        }
    }

    private void scheduleFinishCheck() {
        mainHandler.removeCallbacks(finishCheck);
        long left;
        synchronized (this) {
            if (state != PlayStateStatus.Playing || durationMs <= 0 || loop || image) {
                return;
            }
            left = durationMs - position();
        }
        mainHandler.postDelayed(finishCheck, Math.max(0, left));
    }

    private synchronized boolean hasMedia() {
        return media != null;
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        if (refuse(Play, listener)) {
            return;
        }
        boolean changed;
        synchronized (this) {
            if (media == null) {
                Util.postError(listener, noMedia());
                return;
            }
            position();
            if (state == PlayStateStatus.Finished || state == PlayStateStatus.Idle) {
                positionBase = 0;
            }
            changed = state != PlayStateStatus.Playing && state != PlayStateStatus.Buffering;
            if (changed) {
                state = PlayStateStatus.Playing;
                playingSince = SystemClock.elapsedRealtime();
            }
        }
        Util.postSuccess(listener, null);
        if (changed) {
            notifyState();
        }
        scheduleFinishCheck();
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        if (refuse(Pause, listener)) {
            return;
        }
        boolean changed;
        synchronized (this) {
            if (media == null) {
                Util.postError(listener, noMedia());
                return;
            }
            long position = position();
            changed = state == PlayStateStatus.Playing || state == PlayStateStatus.Buffering;
            if (changed) {
                positionBase = position;
                state = PlayStateStatus.Paused;
            }
        }
        Util.postSuccess(listener, null);
        if (changed) {
            notifyState();
        }
        scheduleFinishCheck();
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        if (refuse(Stop, listener)) {
            return;
        }
        stopPlayback();
        Util.postSuccess(listener, null);
    }

    private void stopPlayback() {
        synchronized (this) {
            generation++;
            streaming = false;
            positionBase = 0;
            state = PlayStateStatus.Idle;
        }
        mainHandler.removeCallbacks(finishCheck);
        notifyState();
    }

    /** Jumps SKIP_MS back. */
    @Override
    public void rewind(ResponseListener<Object> listener) {
        if (!refuse(Rewind, listener)) {
            seekTo(position() - SKIP_MS, listener);
        }
    }

    /** Jumps SKIP_MS ahead. */
    @Override
    public void fastForward(ResponseListener<Object> listener) {
        if (!refuse(FastForward, listener)) {
            seekTo(position() + SKIP_MS, listener);
        }
    }

    /** No playlists on these devices. */
    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        if (!refuse(Seek, listener)) {
            seekTo(position, listener);
        }
    }

    /** Kept within 0 and the duration (when known). */
    private void seekTo(long position, ResponseListener<Object> listener) {
        synchronized (this) {
            position();
            if (media == null || state == PlayStateStatus.Idle || state == PlayStateStatus.Finished) {
                Util.postError(listener, noMedia());
                return;
            }
            long target = Math.max(0, position);
            if (durationMs > 0) {
                target = Math.min(target, durationMs);
            }
            positionBase = target;
            playingSince = SystemClock.elapsedRealtime();
        }
        Util.postSuccess(listener, null);
        scheduleFinishCheck();
    }

    @Override
    public void getDuration(DurationListener listener) {
        if (refuse(Duration, listener)) {
            return;
        }
        synchronized (this) {
            if (media == null) {
                Util.postError(listener, noMedia());
            } else {
                Util.postSuccess(listener, durationMs);
            }
        }
    }

    @Override
    public void getPosition(PositionListener listener) {
        if (refuse(Position, listener)) {
            return;
        }
        if (!hasMedia()) {
            Util.postError(listener, noMedia());
        } else {
            Util.postSuccess(listener, (Object) position());
        }
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        if (refuse(PlayState, listener)) {
            return;
        }
        PlayStateStatus now;
        synchronized (this) {
            position();
            now = state;
        }
        Util.postSuccess(listener, (Object) now);
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return subscribe(PlayState_Subscribe, "PlayState", listener);
    }

    // ---- VolumeControl

    @Override
    public VolumeControl getVolumeControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getVolumeControlCapabilityLevel() {
        return CapabilityPriorityLevel.NORMAL;
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        if (!refuse(Volume_Up_Down, listener)) {
            changeVolume(volume + VOLUME_STEP, listener);
        }
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        if (!refuse(Volume_Up_Down, listener)) {
            changeVolume(volume - VOLUME_STEP, listener);
        }
    }

    @Override
    public void setVolume(float newVolume, ResponseListener<Object> listener) {
        if (!refuse(Volume_Set, listener)) {
            changeVolume(newVolume, listener);
        }
    }

    /**
     * In this stub the volume (and, in setMute, the mute flag) is held only in this object, and
     * subscribers are told straight away; ConnectSDK's services send the change to the device.
     */
    private void changeVolume(float newVolume, ResponseListener<Object> listener) {
        float value = Math.max(0f, Math.min(1f, newVolume));
        synchronized (this) {
            volume = value;
        }
        Util.postSuccess(listener, null);
        for (VolumeListener l : this.<VolumeListener>listenersOf("volume")) {
            Util.postSuccess(l, (Object) value);
        }
    }

    @Override
    public void getVolume(VolumeListener listener) {
        if (!refuse(Volume_Get, listener)) {
            Util.postSuccess(listener, (Object) volume);
        }
    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        if (refuse(Mute_Set, listener)) {
            return;
        }
        synchronized (this) {
            mute = isMute;
        }
        Util.postSuccess(listener, null);
        for (MuteListener l : this.<MuteListener>listenersOf("mute")) {
            Util.postSuccess(l, isMute);
        }
    }

    @Override
    public void getMute(MuteListener listener) {
        if (!refuse(Mute_Get, listener)) {
            Util.postSuccess(listener, mute);
        }
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return subscribe(Volume_Subscribe, "volume", listener);
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        return subscribe(Mute_Subscribe, "mute", listener);
    }

    // ---- subscriptions

    /** Without the capability the listener gets NotSupportedServiceCommandError and null is returned. */
    private <T extends ResponseListener<?>> ServiceSubscription<T> subscribe(String capability, String target, T listener) {
        // In this stub the subscriptions are fed only from this object's own state changes;
        // ConnectSDK's services update them from events that the device sends.
        if (refuse(capability, listener)) {
            return null;
        }
        URLServiceSubscription<T> subscription = new URLServiceSubscription<T>(this, target, null, null);
        subscription.addListener(listener);
        subscriptions.add(subscription);
        return subscription;
    }

    @Override
    public void unsubscribe(URLServiceSubscription<?> subscription) {
        subscriptions.remove(subscription);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> listenersOf(String target) {
        List<T> found = new ArrayList<T>();
        for (URLServiceSubscription<?> subscription : subscriptions) {
            if (subscription.getTarget().equals(target)) {
                found.addAll((List<T>) subscription.getListeners());
            }
        }
        return found;
    }

    private void notifyState() {
        PlayStateStatus now;
        synchronized (this) {
            now = state;
        }
        for (PlayStateListener l : this.<PlayStateListener>listenersOf("PlayState")) {
            Util.postSuccess(l, (Object) now);
        }
    }

    private void notifyMediaInfo() {
        MediaInfo info = currentInfo();
        if (info != null) {
            for (MediaInfoListener l : this.<MediaInfoListener>listenersOf("info")) {
                Util.postSuccess(l, info);
            }
        }
    }
}
