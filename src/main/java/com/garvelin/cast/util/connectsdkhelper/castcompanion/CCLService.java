/*
 * Connects a Cast companion-library manager to the Connect SDK media player, media control and
 * volume interfaces. Each command checks the manager's connection and loaded-media state, calls
 * the manager, and reports to the caller's listener through Util.postSuccess or Util.postError.
 * Results that arrive later come back through the inner event listener. A media load result
 * completes the listener stored by loadMedia, and status, metadata, volume and data-message events
 * go out to subscriptions kept in one shared list keyed by target string. connect must run first,
 * because it registers the event listener that notifyDisconnect later removes.
 */
package com.garvelin.cast.util.connectsdkhelper.castcompanion;

import android.net.Uri;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.garvelin.android.utils.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection state is not kept here but read from the shared manager, so every instance using that
 * manager sees the same isConnected value.
 */
public class CCLService extends DeviceService implements MediaControl,
        MediaPlayer, VolumeControl {

    /**
     * Filled by the subscribe methods. Each target string (PlayState, info, message, volume, mute)
     * decides which listener type the event handlers cast its listeners to, so a subscription must
     * only hold listeners of the type its target implies. Targets are matched case-insensitively.
     * Each subscribe call adds a new entry, so subscribing twice delivers every event twice.
     */
    List<URLServiceSubscription<?>> subscriptions = new ArrayList<URLServiceSubscription<?>>();
    /**
     * Created once with the service, so unregisterConsumer removes exactly the object that
     * registerConsumer added to the manager.
     */
    private VideoCastConsumer castConsumer = new CCLService.CastEventListener();
    /**
     * Set true by registerConsumer and false by unregisterConsumer, and read only through
     * isConsumerRegistered.
     */
    private boolean consumerRegistered = false;

    private static final String TAG = CCLService.class.getSimpleName();
    /**
     * Taken once from CastManager.peekInstance at construction, so the manager must exist before
     * this service is built. Every command afterwards goes through this same instance.
     */
    private final CastManager castManager;
    //Defaults to the default chromecast id
    public static String appId = "CC1AD845";
    /**
     * Pending listener for the latest loadMedia call. A second loadMedia before the first result
     * arrives overwrites it, so the earlier caller never hears back.
     */
    private MediaPlayer.LaunchListener launchListener = null;

    public CCLService(ServiceDescription serviceDescription,
                      ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        castManager = CastManager.peekInstance();

    }

    /**
     * Uses the same string that getID returns, so services found through this filter carry that
     * id.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("Chromecast", "Chromecast");
    }

    @Override
    public String getID() {
        return "Chromecast";
    }

    /**
     * Replaces the id for every instance at once. It does no validation, so any string, null
     * included, reaches later LaunchSession creation.
     */
    public static void setAppId(String castId) {
        appId = castId;
    }

    /**
     * Turns manager callbacks into Connect SDK listener calls. As an inner class it reads the
     * outer subscriptions list and launchListener directly. Events stop reaching this service only
     * when notifyDisconnect removes the consumer from the manager.
     */
    private class CastEventListener extends VideoCastConsumerImpl {

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            super.onApplicationStatusChanged(appStatus);
        }

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {

            Log.i(TAG, "App connected ");

            // This call is the only place the service reports a connection. The connection is
            // therefore announced when the receiver application connects, not when the device link
            // alone comes up; onConnected only logs.
            reportConnected(true);

        }

        @Override
        public void onDisconnectionReason(int reason) {

            super.onDisconnectionReason(reason);
            Log.i(TAG, "Disconnect because of " + reason);
            // Every disconnection reason takes the same notifyDisconnect path, which disconnects
            // sibling services, tells the device listener and unregisters this consumer.
            notifyDisconnect();
        }

        @Override
        public void onVolumeChanged(double value, boolean isMute) {
            // Two passes over the same list for one event: mute listeners first, then volume
            // listeners. isMute is posted as is, while value is narrowed from double to float for
            // VolumeListener. Listeners are cast by target, so a listener of another type under
            // these targets fails here with a ClassCastException.
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("mute")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            MuteListener vc = (MuteListener) sub.getListeners().get(i);
                            Util.postSuccess(vc, isMute);
                        }
                    }
                }
            }
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("volume")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            VolumeListener vc = (VolumeListener) sub.getListeners().get(i);
                            Util.postSuccess(vc, (float) value);
                        }
                    }
                }
            }

        }

        @Override
        public void onApplicationDisconnected(int errorCode) {

            // Only logs. Unlike onDisconnectionReason it notifies no one, so the service keeps
            // reporting connected for as long as the manager does.
            Log.i(TAG, "App disconnected " + errorCode);

        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("info")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            MediaInfoListener vc = (MediaInfoListener) sub.getListeners().get(i);
                            // The event carries no data, so each subscribed listener triggers a
                            // fresh getMediaInfo. That call reads the manager again and may post
                            // an error, such as not connected, instead of info.
                            getMediaInfo(vc);
                        }
                    }
                }
            }
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("PlayState")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            PlayStateListener vc = (PlayStateListener) sub.getListeners().get(i);

                            // Same pattern as the metadata update: getPlayState runs once per
                            // listener, so each listener gets either the current converted state
                            // or the no-media error.
                            getPlayState(vc);

                        }
                    }
                }
            }
        }

        @Override
        public void onDataMessageSendFailed(int errorCode) {

            // Send failures reported by the manager are only logged and are not routed to any
            // sendMessage listener.
            Log.w(TAG, "Error sending data message " + errorCode);
        }

        @Override
        public void onMediaLoadResult(int statusCode) {

            // The pending listener is copied and then cleared before anything is reported. Each
            // stored listener therefore gets at most one result, and a repeated or late result
            // with nothing pending reports to no one.
            MediaPlayer.LaunchListener localMediaLoadListener = launchListener;
            launchListener = null;

            // Codes at or below CastStatusCodes.SUCCESS take the success path. Any higher code N
            // becomes a ServiceCommandError carrying N, with the message "Error starting video:
            // N".
            if (statusCode <= CastStatusCodes.SUCCESS) {

                if (isConnected()) {
                }

                // The session takes the static appId as it is now, is typed as a Media session and
                // points back at this service, so the caller receives a session tied to this
                // instance.
                LaunchSession launchSession = LaunchSession
                        .launchSessionForAppId(appId);
                launchSession.setSessionType(LaunchSession.LaunchSessionType.Media);
                launchSession.setService(CCLService.this);

                if (localMediaLoadListener != null) {
                    Util.postSuccess(
                            localMediaLoadListener,
                            new MediaPlayer.MediaLaunchObject(launchSession,
                                    CCLService.this));
                }
            } else {
                if (localMediaLoadListener != null) {
                    Util.postError(
                            localMediaLoadListener,
                            new ServiceCommandError(statusCode,
                                    "Error starting video: " + statusCode, null));
                }

            }
        }

        /**
         * Called when a connection to the Cast device is established.
         */
        @Override
        public void onConnected() {

            Log.i(TAG, "Connected");
        }

        @Override
        public void onDisconnected() {

        }

        /**
         * Called when a connection to the Cast device has failed.
         */
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // A failed connection is handled like a disconnect, so listeners hear of it and the
            // consumer is unregistered. The result is also written to AppLogger as well as Logcat.
            Log.w(TAG, "Error connecting " + result);
            AppLogger.log("Got connection failed " + result);
            notifyDisconnect();
        }

        @Override
        public void onDataMessageReceived(String message) {
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("message")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            MessageReceivedListener vc = (MessageReceivedListener) sub.getListeners().get(i);
                            // Listeners are called directly inside this callback rather than
                            // through Util.postSuccess, so they run on whatever thread delivers
                            // the data message.
                            vc.onSuccess(message);
                        }
                    }
                }
            }
        }

    }

    /**
     * A value of -1 for fontFamily, edgeStyle or windowStyle leaves that style property unset. The style is
     * sent only while connected with remote media loaded; otherwise the call does nothing and
     * reports nothing.
     */
    public void applyTextTrackStyle(int background, int foreground,
                                    float scale, boolean bold, int windowStyle, int fontFamily,
                                    int edgeStyle, int edgeColor) {

        TextTrackStyle style = null;

        try {
            if (castManager.isConnected() && castManager.isRemoteMediaLoaded()) {
                style = new TextTrackStyle();

                style.setFontScale(scale);
                style.setBackgroundColor(background);
                style.setForegroundColor(foreground);
                // Scale, both colours, weight and edge colour are always set. bold only chooses
                // between FONT_STYLE_BOLD and FONT_STYLE_NORMAL, and edgeColor is applied even
                // when edgeStyle is -1.
                style.setFontStyle(bold ? TextTrackStyle.FONT_STYLE_BOLD
                        : TextTrackStyle.FONT_STYLE_NORMAL);
                if (fontFamily != -1) {
                    style.setFontGenericFamily(fontFamily);
                }
                if (edgeStyle != -1) {
                    style.setEdgeType(edgeStyle);
                }
                if (windowStyle != -1) {
                    style.setWindowType(windowStyle);
                }
                style.setEdgeColor(edgeColor);

                castManager.setTextTrackStyle(style);
            }
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException | IllegalStateException e) {
            // Connection problems, including IllegalStateException from the manager, are only
            // logged, because this method has no listener to report to.
            Log.w(TAG, "Connection error", e);
        }

    }

    /**
     * Success is posted as soon as sendDataMessage returns without throwing, meaning the manager
     * accepted the message. It does not wait for any reply from the receiver.
     */
    public void sendMessage(String message, final ResponseListener<Object> listener) {

        if (isConnected()) {
            try {
                castManager.sendDataMessage(message);
                Util.postSuccess(listener, null);
            } catch (TransientNetworkDisconnectionException
                    | NoConnectionException e) {
                Log.w(TAG, "Error sending message", e);
                Util.postError(listener, new ServiceCommandError(0,
                        "Error sending message", e));
            }
        } else {
            Util.postError(listener, new ServiceCommandError("Not connected"));
        }
    }

    /**
     * Builds the advertised list from all MediaPlayer and VolumeControl capabilities, two extra
     * player strings, a subset of MediaControl entries and WebAppLauncher launch, messaging and
     * session entries. Rewind, previous and next are left out of the MediaControl subset, and
     * their methods report notSupported.
     */
    @Override
    protected void updateCapabilities() {
        List<String> allCapabilities = new ArrayList<String>();

        Collections.addAll(allCapabilities, MediaPlayer.Capabilities);
        // Backed by loadMedia, which turns a SubtitleInfo into a text track. The play-at-position
        // entry below is backed by the playMedia overload that takes a start position.
        allCapabilities.add("MediaPlayer.Subtitle.WebVTT");

        Collections.addAll(allCapabilities, VolumeControl.Capabilities);

        allCapabilities.add("MediaPlayer.Play.VideoAtPosition");

        allCapabilities.add(MediaControl.Play);
        allCapabilities.add(MediaControl.Pause);
        allCapabilities.add(MediaControl.Stop);
        allCapabilities.add(MediaControl.Duration);
        allCapabilities.add(MediaControl.Seek);
        allCapabilities.add(MediaControl.FastForward);
        allCapabilities.add(MediaControl.Position);
        allCapabilities.add(MediaControl.PlayState);
        allCapabilities.add(MediaControl.PlayState_Subscribe);

        allCapabilities.add(WebAppLauncher.Launch);

        allCapabilities.add(WebAppLauncher.Message_Send);
        allCapabilities.add(WebAppLauncher.Message_Receive);
        allCapabilities.add(WebAppLauncher.Message_Send_JSON);
        allCapabilities.add(WebAppLauncher.Message_Receive_JSON);

        allCapabilities.add(WebAppLauncher.Connect);
        allCapabilities.add(WebAppLauncher.Disconnect);
        allCapabilities.add(WebAppLauncher.Join);
        allCapabilities.add(WebAppLauncher.Close);

        setCapabilities(allCapabilities);
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Success requires a connection, loaded remote media and a manager play call that does not
     * throw. Otherwise the listener gets the no-media error, and manager exceptions become "Error
     * resuming play".
     */
    @Override
    public void play(ResponseListener<Object> listener) {
        try {
            if (isConnected()) {
                if (castManager.isRemoteMediaLoaded()) {
                    castManager.play();
                    Util.postSuccess(listener, null);
                    return;
                }
            }
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));
        } catch (CastException | TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Error resuming video", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error resuming play", e));
        }
    }

    /**
     * Same checks as play. Only the manager call and the error text differ.
     */
    @Override
    public void pause(ResponseListener<Object> listener) {
        try {
            if (isConnected()) {
                if (castManager.isRemoteMediaLoaded()) {
                    castManager.pause();
                    Util.postSuccess(listener, null);
                    return;
                }
            }
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));

        } catch (CastException | TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Error pausing video", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error pausing play", e));
        }

    }

    /**
     * Unlike play and pause, success is posted even when not connected or when nothing is loaded,
     * so stopping with nothing playing counts as done. Only an exception from the manager produces
     * an error.
     */
    @Override
    public void stop(ResponseListener<Object> listener) {
        try {
            if (isConnected()) {
                if (castManager.isRemoteMediaLoaded()) {
                    castManager.stop();
                }
            }
            Util.postSuccess(listener, null);
        } catch (CastException | TransientNetworkDisconnectionException
                | NoConnectionException | IllegalStateException e) {
            Log.w(TAG, "Error stopping video", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error stopping play", e));
        }

    }

    /**
     * Reports notSupported through the listener instead of throwing, so callers get an ordinary
     * error callback. previous and next do the same.
     */
    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Not a manager call. It sends the JSON text {"fastForward":true} as a data message through
     * sendMessage, so its effect depends on how the receiver application handles that message.
     * Success only means the manager accepted the message.
     */
    @Override
    public void fastForward(final ResponseListener<Object> listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                JSONObject object = new JSONObject();
                try {
                    object.put("fastForward", true);
                    sendMessage(object.toString(), new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            Util.postSuccess(listener, null);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            Util.postError(listener, error);
                        }
                    });
                } catch (JSONException je) {
                    // A JSONException from put is reported as "Error fast forwarding". The outer
                    // catch handles exceptions from isRemoteMediaLoaded and reports them with the
                    // seek wording.
                    Util.postError(listener, new ServiceCommandError(0,
                            "Error fast forwarding", je));
                    Log.w(TAG, je);
                }
            }
            else {
                Util.postError(listener, new ServiceCommandError(0,
                        "There is no media currently available", null));
            }

        } catch (TransientNetworkDisconnectionException | NoConnectionException | IllegalStateException e) {
            Log.w(TAG, "Error seeking video", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error seeking", e));
        }
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * The position is narrowed from long to int before it reaches the manager, so it must fit in
     * int range. Success is posted when the manager's seek returns, without waiting for playback
     * to reach the new position.
     */
    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                castManager.seek((int) position);
                Util.postSuccess(listener, null);
                return;
            }
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));

        } catch (TransientNetworkDisconnectionException
                | NoConnectionException | IllegalStateException e) {
            Log.w(TAG, "Error seeking video", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error seeking", e));
        }
    }

    /**
     * The manager's value is passed through unchanged, so callers get whatever units
     * getMediaDuration uses. getPosition below follows the same pattern with
     * getCurrentMediaPosition.
     */
    @Override
    public void getDuration(DurationListener listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                Util.postSuccess(listener, castManager.getMediaDuration());
                return;
            }
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Error getting duration ", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error  getting duration ", e));
        }
    }

    @Override
    public void getPosition(PositionListener listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                Util.postSuccess(listener, castManager.getCurrentMediaPosition());
                return;
            }
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Error getting position ", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error  getting position ", e));
        }
    }

    /**
     * Unlike the other getters, this checks for a non-null media status rather than
     * isRemoteMediaLoaded, and it catches no exceptions. The manager's integer player state is
     * converted to a PlayStateStatus before posting.
     */
    @Override
    public void getPlayState(PlayStateListener listener) {
        if (isConnected() && castManager != null
                && castManager.getMediaStatus() != null) {
            int iPS = castManager.getMediaStatus().getPlayerState();
            PlayStateStatus ps = MediaControl.PlayStateStatus.convertPlayerStateToPlayStateStatus(iPS);
            Log.i(TAG, "Got playstate " + iPS + " which is " + ps);
            Util.postSuccess(listener, ps);
        } else {
            Util.postError(listener, new ServiceCommandError(0,
                    "There is no media currently available", null));
        }
    }

    /**
     * Registered under "PlayState", the target onRemoteMediaPlayerStatusUpdated looks for. No
     * current state is pushed on subscribe, so the listener hears nothing until the next status
     * update.
     */
    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(
            PlayStateListener listener) {
        URLServiceSubscription<PlayStateListener> request = new URLServiceSubscription<PlayStateListener>(
                this, "PlayState", null, null);
        request.addListener(listener);
        addSubscription(request);
        return request;
    }

    private void addSubscription(URLServiceSubscription<?> subscription) {
        // Appends without checking for duplicates. Each call creates a new subscription, so
        // earlier ones stay active.
        subscriptions.add(subscription);
    }

    @Override
    public void unsubscribe(URLServiceSubscription<?> subscription) {
        // Removes by object equality, so callers must pass the exact subscription a subscribe
        // method returned. Other subscriptions with the same target stay active.
        subscriptions.remove(subscription);
    }

    @Override
    public void connect() {

        // Registering before the route is selected lets the application-connected callback, which
        // reports the connection, reach this service.
        registerConsumer();

        // The route stored in the service description is turned into a CastDevice. It is then
        // selected twice: through onDeviceSelected, and by replaying the media router's
        // onRouteSelected callback on the manager.
        MediaRouter.RouteInfo route = getRoute();
        CastDevice fromRoute = castManager.getCastDevice(route);

        castManager.onDeviceSelected(fromRoute,route );
        castManager.getMediaRouterCallback().onRouteSelected(castManager.getMediaRouter(), route);

    }

    public boolean isConsumerRegistered() {
        return consumerRegistered;
    }

    /**
     * No guard against a second call. Calling connect again passes the same consumer to
     * addVideoCastConsumer again.
     */
    private void registerConsumer() {
        consumerRegistered = true;
        castManager.addVideoCastConsumer(castConsumer);
    }

    MediaRouter.RouteInfo getRoute() {
        // Casts the service description's device object to a MediaRouter.RouteInfo, so any other
        // stored type fails here with a ClassCastException.
        return (MediaRouter.RouteInfo) getServiceDescription().getDevice();
    }

    @Override
    public CapabilityPriorityLevel getPriorityLevel(
            Class<? extends CapabilityMethods> capabilityMethod) {
        // Each of the three implemented interfaces maps to its own getter, which returns HIGH.
        // Every other class, WebAppLauncher included, ends as NOT_SUPPORTED.
        CapabilityPriorityLevel priority = CapabilityPriorityLevel.NOT_SUPPORTED;

        if (capabilityMethod.equals(MediaPlayer.class)) {
            priority = getMediaPlayerCapabilityLevel();
        } else if (capabilityMethod.equals(MediaControl.class)) {
            priority = getMediaControlCapabilityLevel();
        } else if (capabilityMethod.equals(VolumeControl.class)) {
            priority = getVolumeControlCapabilityLevel();
        } else if (capabilityMethod.equals(WebAppLauncher.class)) {

        }

        return priority;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public void disconnectBecauseServiceWasRemovedWithAvailableCheck(final ServiceDescription serviceDescription,final ConnectableDevice device) {
        // Uses a play-state query as a liveness check. If the device still answers with a state,
        // the removal is logged and ignored. Any error, including having no media status, leads to
        // disconnectBecauseServiceWasRemovedWithoutCheck, so a connected device with no media
        // status is disconnected once its service leaves discovery.
        getPlayState(new PlayStateListener() {
            @Override
            public void onSuccess(Object object) {
                handlePlayStateIgnored((PlayStateStatus) object);
            }

            public void handlePlayStateIgnored(PlayStateStatus object) {
                AppLogger.log("Got state on service removed, ignoring disconnect "+object);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.w(TAG, "Disconnecting ", error);
                AppLogger.log("Got state an error, disconnecting"+error);
                disconnectBecauseServiceWasRemovedWithoutCheck(serviceDescription, device);
            }
        });
    }

    @Override
    public void disconnect() {
        // The Exception passed to Log.i is never thrown; it only puts the caller's stack trace in
        // the log. The manager disconnects before any listener is notified.
        Log.i(TAG, "Got disconnect call  "
                + getServiceDescription().getFriendlyName(), new Exception(
                "Just for trace"));

        castManager.disconnect();

        notifyDisconnect();
    }

    private void notifyDisconnect() {
        Log.i(TAG, "postDisconnectMessage "
                        + getServiceDescription().getFriendlyName(),
                new Exception("Just for trace"));
        // Listener work runs on the UI thread through Util.runOnUI, while unregisterConsumer runs
        // at once on the calling thread. The consumer can therefore be removed before the listener
        // learns of the disconnect.
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                DeviceServiceListener disconnectListener = getListener();
                //Let's stop everything
                if (disconnectListener != null && disconnectListener instanceof ConnectableDevice) {
                    ConnectableDevice cd = (ConnectableDevice) disconnectListener;
                    for (DeviceService serv : cd.getServices()) {
                        if (!(serv instanceof CCLService)) {
                            if (serv.isConnected()) {
                                serv.disconnect();
                            }
                        }
                    }
                }
                if (disconnectListener != null)
                    disconnectListener.onDisconnect(CCLService.this, null);

            }
        });

        unregisterConsumer();
    }

    private void unregisterConsumer() {
        consumerRegistered = false;
        // Removes the same consumer object that registerConsumer added. After this, manager events
        // no longer reach the subscriptions or launchListener.
        castManager.removeVideoCastConsumer(castConsumer);
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * Maps the Cast MediaInfo back to the Connect SDK type. The content id becomes the url,
     * KEY_TITLE the title and KEY_SUBTITLE the description, matching how loadMedia stores them.
     * Every WebImage becomes an ImageInfo. With no metadata or an empty image list, images stays
     * null rather than an empty list.
     */
    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (isConnected()) {
            try {
                MediaInfo curMediaInfo = castManager.getRemoteMediaInformation();
                if (curMediaInfo != null) {
                    Log.i(TAG,
                            "Got media info from Chromecast "
                                    + curMediaInfo.getContentId());
                    String url = curMediaInfo.getContentId();

                    String mimeType = curMediaInfo.getContentType();
                    MediaMetadata metaData = curMediaInfo
                            .getMetadata();
                    String title = null;
                    String description = null;

                    ArrayList<ImageInfo> images = null;
                    if (metaData != null) {


                        title = metaData
                                .getString(MediaMetadata.KEY_TITLE);
                        description = metaData
                                .getString(MediaMetadata.KEY_SUBTITLE);

                        if (metaData.getImages() != null
                                && metaData.getImages().size() > 0) {
                            images = new ArrayList<ImageInfo>();
                            for (WebImage img : metaData.getImages()) {
                                String iconUri = img.getUrl().toString();
                                images.add(new ImageInfo(iconUri));
                            }

                        }
                    }
                    com.connectsdk.core.MediaInfo toReturn = new com.connectsdk.core.MediaInfo(url, mimeType, title, description,
                            images);
                    Util.postSuccess(listener, toReturn);
                    return;
                } else {
                    // Connected with no remote media, this reports "Media Info is null" rather
                    // than the no-media message the control methods use.
                    Util.postError(listener, new ServiceCommandError(0,
                            "Media Info is null", null));
                }
            } catch (TransientNetworkDisconnectionException
                    | NoConnectionException e) {
                Log.w(TAG, "Error getting media info ", e);
                Util.postError(listener, new ServiceCommandError(0,
                        "Error  getting media info ", e));
            }
        } else {
            Util.postError(listener, new ServiceCommandError(0, "Not connected",
                    null));
        }

    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(
            MediaInfoListener listener) {
        // Listeners under "info" are refreshed on each metadata update through getMediaInfo.
        // Nothing is sent at subscribe time.
        URLServiceSubscription<MediaInfoListener> request = new URLServiceSubscription<MediaInfoListener>(
                this, "info", null, null);
        request.addListener(listener);
        addSubscription(request);
        return request;
    }

    /**
     * Not an interface method. Listeners under "message" receive the raw strings passed to
     * onDataMessageReceived.
     */
    public ServiceSubscription<MessageReceivedListener> subscribeMessage(
            MessageReceivedListener listener) {
        URLServiceSubscription<MessageReceivedListener> request = new URLServiceSubscription<MessageReceivedListener>(
                this, "message", null, null);
        request.addListener(listener);
        addSubscription(request);
        return request;
    }

    @Override
    public void displayImage(com.connectsdk.core.MediaInfo mediaInfo,
                             LaunchListener listener) {
        // Throws instead of posting an error, so callers get no listener callback. The other
        // displayImage overload behaves the same way.
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void playMedia(com.connectsdk.core.MediaInfo mediaInfo,
                          boolean shouldLoop, LaunchListener listener) {
        // Delegates to the positioned overload with start position 0 and duration -1.
        playMedia(mediaInfo, 0, -1l, shouldLoop, listener);
    }

    @Override
    public void playMedia(com.connectsdk.core.MediaInfo mediaInfo, long startPosition, long duration, boolean shouldLoop, LaunchListener listener) {
        // Unpacks the Connect SDK MediaInfo into loadMedia arguments, and only the first image
        // becomes the icon. With a null mediaInfo every value stays null and the call still goes
        // on to loadMedia.
        String mediaUrl = null;
        SubtitleInfo subtitle = null;
        String mimeType = null;
        String title = null;
        String desc = null;
        String iconSrc = null;
        if (mediaInfo != null) {

            mediaUrl = mediaInfo.getUrl();
            subtitle = mediaInfo.getSubtitleInfo();
            mimeType = mediaInfo.getMimeType();
            title = mediaInfo.getTitle();
            desc = mediaInfo.getDescription();
            if (mediaInfo.getImages() != null
                    && mediaInfo.getImages().size() > 0) {
                ImageInfo imageInfo = mediaInfo.getImages().get(0);
                iconSrc = imageInfo.getUrl();
            }
        }

        loadMedia(mediaUrl, startPosition, mimeType, title, desc, iconSrc, shouldLoop, subtitle, listener);
    }


    @Override
    public void closeMedia(LaunchSession launchSession,
                           ResponseListener<Object> listener) {
        if (isConnected()) {
            try {
                // stopApplication ends the receiver application as a whole, not only the current
                // media. Success is posted once that call returns.
                castManager.stopApplication();
                Util.postSuccess(listener, null);
            } catch (TransientNetworkDisconnectionException
                    | NoConnectionException e) {
                Log.w(TAG, "Error closing media ", e);
                Util.postError(listener, new ServiceCommandError(0,
                        "Error  closing media ", e));
            }
        } else {
            Util.postError(listener, new ServiceCommandError(0, "Not connected",
                    null));
        }

    }

    @Override
    public void displayImage(String url, String mimeType, String title,
                             String description, String iconSrc, LaunchListener listener) {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void playMedia(String url, String mimeType, String title,
                          String description, String iconSrc, boolean shouldLoop,
                          LaunchListener listener) {

        // The plain-field overload: no subtitle track and start position 0.
        loadMedia(url, 0, mimeType, title, description,
                iconSrc, shouldLoop, null, listener);
    }

    /**
     * Builds a buffered movie MediaInfo. Title and description go to KEY_TITLE and KEY_SUBTITLE,
     * an icon becomes a single 100 by 100 WebImage, and a SubtitleInfo becomes one text track with
     * id 1 and the subtitles subtype. The final outcome arrives later in onMediaLoadResult, which
     * reads launchListener.
     */
    public void loadMedia(String url, long startPos, String mimeType, String title,
                          String description, String iconSrc, boolean shouldLoop, SubtitleInfo subTitle,
                          LaunchListener listener) {
        if (isConnected()) {
            MediaMetadata mMediaMetadata = new MediaMetadata(
                    MediaMetadata.MEDIA_TYPE_MOVIE);
            mMediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mMediaMetadata.putString(MediaMetadata.KEY_SUBTITLE,
                    description);

            if (iconSrc != null) {
                Uri iconUri = Uri.parse(iconSrc);
                WebImage image = new WebImage(iconUri, 100, 100);
                mMediaMetadata.addImage(image);
            }
            List<MediaTrack> mediaTracks = new ArrayList<>();
            if (subTitle != null) {
                MediaTrack track1 =
                        new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                                .setName(subTitle.getLabel())
                                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                .setContentId(subTitle.getUrl())
                                .setContentType(subTitle.getMimeType())
                                .setLanguage(subTitle.getLanguage())
                                .build();

                mediaTracks.add(track1);
            }

            MediaInfo mMediaInformation = new MediaInfo.Builder(url)
                    .setContentType(mimeType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(mMediaMetadata)
                    .setCustomData(null)
                    .setMediaTracks(mediaTracks)
                    .build();
            try {
                // startPos is narrowed to int, and the true argument asks the receiver to start
                // playing once the media is loaded. launchListener is stored only after this call
                // returns, so a thrown error is reported directly and no listener is left pending.
                castManager.loadMedia(mMediaInformation, true, (int) startPos);
                launchListener = listener;

            } catch (TransientNetworkDisconnectionException
                    | NoConnectionException e) {
                Log.w(TAG, "Error casting media", e);
                Util.postError(listener, new ServiceCommandError(0,
                        "Error playing media", e));
            }

        } else {
            Util.postError(listener, new ServiceCommandError(0, "Not connected",
                    null));
        }

    }

    @Override
    public VolumeControl getVolumeControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getVolumeControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void volumeUp(final ResponseListener<Object> listener) {
        // Reads the volume first, then sets it 0.01 higher, capped at 1.0. For example, 0.995
        // becomes 1.005 and is clamped to 1.0. At 1.0 or above it posts success with null and does
        // not call setVolume. Without loaded media, the getVolume error is forwarded instead.
        getVolume(new VolumeListener() {

            @Override
            public void onSuccess(Object object) {
                adjustVolumeUp((Float) object);

            }

            public void adjustVolumeUp(Float volume) {

                if (volume >= 1.0) {
                    Util.postSuccess(listener, null);
                } else {
                    float newVolume = (float) (volume + 0.01);

                    if (newVolume > 1.0) {
                        newVolume = 1.0f;
                    }
                    setVolume((float) newVolume, listener);

                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);

            }
        });

    }

    @Override
    public void volumeDown(final ResponseListener<Object> listener) {
        // Mirror of volumeUp: steps 0.01 down, floored at 0.0. For example, 0.005 becomes -0.005
        // and is clamped to 0.0. At 0.0 or below it posts success without calling setVolume.
        getVolume(new VolumeListener() {

            @Override
            public void onSuccess(Object object) {

                adjustVolumeDown((Float) object);

            }

            public void adjustVolumeDown(Float volume) {
                if (volume <= 0.0) {
                    Util.postSuccess(listener, null);
                } else {

                    float newVolume = (float) (volume - 0.01);

                    if (newVolume < 0.0) {
                        newVolume = 0.0f;
                    }

                    setVolume((float) newVolume, listener);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);

            }
        });

    }

    /**
     * The volume is a fraction from 0.0 to 1.0, which is the range volumeUp and volumeDown keep it
     * in. Success carries the requested value back rather than a value read again from the
     * manager.
     */
    @Override
    public void setVolume(float percent, ResponseListener<Object> listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                castManager.setVolume(percent);
                Util.postSuccess(listener, percent);
            } else {
                Util.postError(listener, new ServiceCommandError(0,
                        "Not playing media", null));
            }
        } catch (CastException | TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Exception setting volume", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error setting volume", e));
        }

    }

    @Override
    public void getVolume(VolumeListener listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                // The manager's double is narrowed to float, the type volumeUp and volumeDown cast
                // the posted result to.
                float volume = (float) castManager.getVolume();
                Util.postSuccess(listener, volume);
            } else {
                Util.postError(listener, new ServiceCommandError(0,
                        "Not playing media", null));

            }
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Exception getting volume", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error getting volume", e));
        }

    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        try {
            // Like the volume calls, this needs loaded media. Muting with nothing loaded reports
            // "Not playing media" even while connected.
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                castManager.setMute(isMute);
                Util.postSuccess(listener, null);
            } else {
                Util.postError(listener, new ServiceCommandError(0,
                        "Not playing media", null));

            }
        } catch (CastException | TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Exception setting volume", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error setting volume", e));

        }

    }

    @Override
    public void getMute(MuteListener listener) {
        try {
            if (isConnected() && castManager.isRemoteMediaLoaded()) {
                boolean volume = castManager.isMute();
                Util.postSuccess(listener, volume);
            } else {
                Util.postError(listener, new ServiceCommandError(0,
                        "Not playing media", null));

            }
        } catch (TransientNetworkDisconnectionException
                | NoConnectionException e) {
            Log.w(TAG, "Exception getting volume", e);
            Util.postError(listener, new ServiceCommandError(0,
                    "Error getting volume", e));
        }

    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(
            VolumeListener listener) {
        // Fed by onVolumeChanged, as is the "mute" subscription below. Nothing is posted until the
        // next volume change on the device.
        URLServiceSubscription<VolumeListener> request =
                new URLServiceSubscription<VolumeListener>(this, "volume", null,
                        null);
        request.addListener(listener);
        addSubscription(request);
        return request;
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        URLServiceSubscription<MuteListener> request =
                new URLServiceSubscription<MuteListener>(this, "mute", null,
                        null);
        request.addListener(listener);
        addSubscription(request);
        return request;
    }

    @Override
    public boolean isConnected() {
        // Delegates to the shared manager, so it reflects the manager's single connection rather
        // than the route this instance was built for.
        return castManager.isConnected();
    }

    @Override
    public boolean isGoogleCast() {
        return true;
    }
}
