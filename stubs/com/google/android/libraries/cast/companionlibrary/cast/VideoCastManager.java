// Stand-in for the Cast Companion Library's VideoCastManager (CCL 2.7+, with what it inherits from
// BaseCastManager; not served by any registry). It finds the Cast devices of this machine
// (CastReceiver, named by the "cast.devices" system property) as MediaRouter routes, connects to
// the selected one, launches the configured receiver application there and drives its media
// player. VideoCastConsumers hear every event on the main looper.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds the Cast devices that CastReceiver lists, publishes each as a MediaRouter route, and
 * passes playback calls on to the receiver application it launches there. Selecting a route posts
 * a connect step to the main looper. That step attaches a ReceiverEvents listener, launches the
 * configured application and, when auto-reconnect is on, stores the route id. Media calls first
 * check the connection, throwing TransientNetworkDisconnectionException after a lost device and
 * NoConnectionException otherwise, and then need a live session id. Disconnecting detaches and
 * deactivates the listener, clears the state, returns the router to its default route and posts
 * the disconnection callbacks.
 */
public class VideoCastManager {
    public static final int DISCONNECT_REASON_OTHER = 0;
    public static final int DISCONNECT_REASON_CONNECTIVITY = 1;
    public static final int DISCONNECT_REASON_APP_NOT_RUNNING = 2;
    public static final int DISCONNECT_REASON_EXPLICIT = 3;
    public static final String PREFS_KEY_ROUTE_ID = "ccl-route-id";
    static final String ROUTE_ID_PREFIX = "com.google.android.gms/.cast.media.CastMediaRouteProviderService:";
    private static final String TAG = "VideoCastManager";

    protected final Context mContext;
    protected final CastConfiguration mCastConfiguration;
    protected MediaRouter mMediaRouter;
    protected MediaRouteSelector mMediaRouteSelector;
    protected CastMediaRouterCallback mMediaRouterCallback;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VideoCastConsumer> mVideoConsumers = new CopyOnWriteArrayList<>();
    private volatile CastDevice mSelectedCastDevice;
    private volatile CastDevice mLostDevice;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;
    private volatile CastReceiver mReceiver;
    private volatile ReceiverEvents mReceiverEvents;
    private volatile String mSessionId;
    private int mVisibilityCounter;

    private interface Event {
        void deliver(VideoCastConsumer consumer);
    }

    /**
     * The public constructor builds a separate manager on each call, unlike the library, where the
     * class is reached through its static initialize and getInstance methods.
     */
    public VideoCastManager(Context context, CastConfiguration config) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
        mCastConfiguration = config;
        mMediaRouter = MediaRouter.getInstance(mContext);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(config.getApplicationId()))
                .build();
        mMediaRouterCallback = new CastMediaRouterCallback(this);
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    public void addVideoCastConsumer(VideoCastConsumer listener) {
        if (listener != null && !mVideoConsumers.contains(listener)) {
            mVideoConsumers.add(listener);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumer listener) {
        mVideoConsumers.remove(listener);
    }

    /** Delivers now, on the calling (main) thread, to every registered consumer. */
    private void deliver(Event event) {
        for (VideoCastConsumer consumer : mVideoConsumers) {
            event.deliver(consumer);
        }
    }

    /** Delivers on the main looper to the consumers registered both now and then. */
    private void post(final Event event) {
        final List<VideoCastConsumer> registered = new ArrayList<>(mVideoConsumers);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumer consumer : registered) {
                    if (mVideoConsumers.contains(consumer)) {
                        event.deliver(consumer);
                    }
                }
            }
        });
    }

    // ---- discovery ----

    public void startCastDiscovery() {
        mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        scanLater();
    }

    public void stopCastDiscovery() {
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    public synchronized void incrementUiCounter() {
        mVisibilityCounter++;
        if (mVisibilityCounter == 1) {
            scanLater();
        }
    }

    public synchronized void decrementUiCounter() {
        if (mVisibilityCounter > 0) {
            mVisibilityCounter--;
        }
    }

    private void scanLater() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scanDevices();
            }
        });
    }

    /**
     * Publishes a route for each device the setting names and drops the routes of devices it no
     * longer names; losing the connected device is a loss of connectivity.
     */
    private void scanDevices() {
        List<String> categories = Arrays.asList(
                CastMediaControlIntent.categoryForCast(mCastConfiguration.getApplicationId()),
                "android.media.intent.category.REMOTE_PLAYBACK");
        Set<String> ids = new HashSet<>();
        for (CastDevice device : CastReceiver.listDevices()) {
            ids.add(device.getDeviceId());
            mMediaRouter.publishRoute(ROUTE_ID_PREFIX + device.getDeviceId(), device.getFriendlyName(),
                    device.getModelName(), CastReceiver.extrasFor(device), categories);
        }
        for (RouteInfo route : mMediaRouter.getRoutes()) {
            if (route.getId().startsWith(ROUTE_ID_PREFIX)
                    && !ids.contains(route.getId().substring(ROUTE_ID_PREFIX.length()))) {
                mMediaRouter.unpublishRoute(route.getId());
            }
        }
        CastDevice selected = mSelectedCastDevice;
        if (selected != null && mConnected && !ids.contains(selected.getDeviceId())) {
            LogUtils.LOGD(TAG, "Lost the connection to " + selected.getFriendlyName());
            mLostDevice = selected;
            disconnectDevice(DISCONNECT_REASON_CONNECTIVITY);
        }
    }

    public void onCastDeviceDetected(final RouteInfo info) {
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onCastDeviceDetected(info);
            }
        });
        // Reconnects to the device of the last session when the configuration asks for it.
        String routeId = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(PREFS_KEY_ROUTE_ID, null);
        if (mCastConfiguration.isAutoReconnectEnabled() && !mConnected && !mConnecting
                && info.getId().equals(routeId)) {
            onDeviceSelected(CastDevice.getFromBundle(info.getExtras()), info);
        }
    }

    public void onCastAvailabilityChanged(final boolean castPresent) {
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onCastAvailabilityChanged(castPresent);
            }
        });
    }

    // ---- connection ----

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** A null device ends the current connection; another device replaces it. */
    public void onDeviceSelected(final CastDevice device, final RouteInfo routeInfo) {
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onDeviceSelected(device, routeInfo);
            }
        });
        if (device == null) {
            disconnectDevice(DISCONNECT_REASON_OTHER);
            return;
        }
        CastDevice current = mSelectedCastDevice;
        if (current != null && current.getDeviceId().equals(device.getDeviceId())
                && (mConnected || mConnecting)) {
            return;
        }
        disconnectDevice(DISCONNECT_REASON_OTHER);
        mSelectedCastDevice = device;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                connect(device);
            }
        });
    }

    private void connect(CastDevice device) {
        if (!mConnecting || mSelectedCastDevice != device) {
            return;
        }
        mConnecting = false;
        CastDevice present = CastReceiver.findDevice(device.getDeviceId());
        if (present == null) {
            mSelectedCastDevice = null;
            final ConnectionResult result = new ConnectionResult(ConnectionResult.NETWORK_ERROR);
            deliver(new Event() {
                @Override
                public void deliver(VideoCastConsumer consumer) {
                    consumer.onConnectionFailed(result);
                }
            });
            return;
        }
        mConnected = true;
        mLostDevice = null;
        CastReceiver receiver = CastReceiver.of(present);
        ReceiverEvents events = new ReceiverEvents();
        receiver.attach(events);
        mReceiver = receiver;
        mReceiverEvents = events;
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onConnected();
            }
        });

        final String appId = mCastConfiguration.getApplicationId();
        final boolean launched = receiver.launch(appId, mCastConfiguration.getNamespaces());
        final String sessionId = receiver.getSessionId();
        mSessionId = sessionId;
        if (mCastConfiguration.isAutoReconnectEnabled()) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(PREFS_KEY_ROUTE_ID, ROUTE_ID_PREFIX + present.getDeviceId()).apply();
        }
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onApplicationConnected(
                        CastReceiver.metadataFor(appId, mCastConfiguration.getNamespaces()),
                        sessionId, launched);
            }
        });
    }

    public void disconnect() {
        if (mConnected || mConnecting) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.remove(PREFS_KEY_ROUTE_ID).apply();
            disconnectDevice(DISCONNECT_REASON_EXPLICIT);
        }
    }

    private void disconnectDevice(final int reason) {
        if (!mConnected && !mConnecting) {
            return;
        }
        CastReceiver receiver = mReceiver;
        ReceiverEvents events = mReceiverEvents;
        if (receiver != null) {
            receiver.detach(events);
        }
        if (events != null) {
            events.active = false;
        }
        mReceiver = null;
        mReceiverEvents = null;
        mSessionId = null;
        mConnected = false;
        mConnecting = false;
        mSelectedCastDevice = null;
        if (!mMediaRouter.getSelectedRoute().isDefault()) {
            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
        }
        post(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onDisconnectionReason(reason);
                consumer.onDisconnected();
            }
        });
    }

    /** After a loss of connectivity, reconnects to the lost device once the setting names it again. */
    public void onConnectivityRecovered() {
        final CastDevice lost = mLostDevice;
        if (!mCastConfiguration.isWifiReconnectionEnabled() || lost == null || mConnected || mConnecting) {
            return;
        }
        scanDevices();
        for (RouteInfo route : mMediaRouter.getRoutes()) {
            if (route.getId().equals(ROUTE_ID_PREFIX + lost.getDeviceId())) {
                onDeviceSelected(CastDevice.getFromBundle(route.getExtras()), route);
            }
        }
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!mConnected) {
            if (mLostDevice != null) {
                throw new TransientNetworkDisconnectionException();
            }
            throw new NoConnectionException();
        }
    }

    private CastReceiver checkRemoteMediaPlayerAvailable() throws NoConnectionException {
        CastReceiver receiver = mReceiver;
        if (receiver == null || mSessionId == null) {
            throw new NoConnectionException("No receiver application is running");
        }
        return receiver;
    }

    // ---- receiver application ----

    public void stopApplication() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().stopApplication();
        mSessionId = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onApplicationDisconnected(CastStatusCodes.SUCCESS);
            }
        });
    }

    private void onApplicationDisconnected(final int errorCode) {
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onApplicationDisconnected(errorCode);
            }
        });
        deliver(new Event() {
            @Override
            public void deliver(VideoCastConsumer consumer) {
                consumer.onDeviceSelected(null, null);
            }
        });
        disconnectDevice(DISCONNECT_REASON_APP_NOT_RUNNING);
    }

    /**
     * Once the checks pass, the message is dropped: nothing reaches the receiver and no callback
     * fires. In the library, the message is sent over the data namespace through the Cast API, and
     * a failed send is reported through onDataMessageSendFailed.
     */
    public void sendDataMessage(String message) throws TransientNetworkDisconnectionException,
            NoConnectionException {
        if (mCastConfiguration.getNamespaces().isEmpty()) {
            throw new IllegalStateException("No Data Namespace is configured");
        }
        checkConnectivity();
        CastReceiver receiver = mReceiver;
        if (message == null || receiver == null
                || !receiver.isNamespaceSupported(mCastConfiguration.getNamespaces().get(0))) {
            final int code = message == null ? CastStatusCodes.INVALID_REQUEST
                    : CastStatusCodes.APPLICATION_NOT_RUNNING;
            post(new Event() {
                @Override
                public void deliver(VideoCastConsumer consumer) {
                    consumer.onDataMessageSendFailed(code);
                }
            });
        }
    }

    // ---- media ----

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (media == null) {
            return;
        }
        checkRemoteMediaPlayerAvailable().load(media, autoPlay, position);
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        CastReceiver receiver = mReceiver;
        return receiver != null && mSessionId != null && receiver.isMediaLoaded();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().play();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().pause();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().stop();
    }

    public void seek(int position) throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().seek(position);
    }

    public long getMediaDuration() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        return checkRemoteMediaPlayerAvailable().getDuration();
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        return checkRemoteMediaPlayerAvailable().getPosition();
    }

    public MediaStatus getMediaStatus() {
        CastReceiver receiver = mReceiver;
        return receiver == null || mSessionId == null ? null : receiver.getStatus();
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        return checkRemoteMediaPlayerAvailable().getMedia();
    }

    public void setTextTrackStyle(TextTrackStyle style) {
        CastReceiver receiver = mReceiver;
        if (receiver == null) {
            throw new IllegalStateException("No current media session");
        }
        receiver.setTextTrackStyle(style);
    }

    /** Device volume, 0.0 to 1.0; values outside are clamped. */
    public void setVolume(double volume) throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().setVolume(volume);
    }

    public double getVolume() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return checkRemoteMediaPlayerAvailable().getVolume();
    }

    public void setMute(boolean mute) throws CastException, TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        checkRemoteMediaPlayerAvailable().setMute(mute);
    }

    public boolean isMute() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return checkRemoteMediaPlayerAvailable().isMute();
    }

    /** Passes the connected receiver's events on to the consumers while it is the current one. */
    private class ReceiverEvents implements CastReceiver.Listener {
        volatile boolean active = true;

        @Override
        public void onMediaLoadResult(final int statusCode) {
            if (active) {
                deliver(new Event() {
                    @Override
                    public void deliver(VideoCastConsumer consumer) {
                        consumer.onMediaLoadResult(statusCode);
                    }
                });
            }
        }

        @Override
        public void onStatusUpdated() {
            if (active) {
                deliver(new Event() {
                    @Override
                    public void deliver(VideoCastConsumer consumer) {
                        consumer.onRemoteMediaPlayerStatusUpdated();
                    }
                });
            }
        }

        @Override
        public void onMetadataUpdated() {
            if (active) {
                deliver(new Event() {
                    @Override
                    public void deliver(VideoCastConsumer consumer) {
                        consumer.onRemoteMediaPlayerMetadataUpdated();
                    }
                });
            }
        }

        @Override
        public void onVolumeChanged(final double volume, final boolean mute) {
            if (active) {
                deliver(new Event() {
                    @Override
                    public void deliver(VideoCastConsumer consumer) {
                        consumer.onVolumeChanged(volume, mute);
                    }
                });
            }
        }
    }
}
