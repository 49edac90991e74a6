/*
 * Runs one media-casting session over the Connect SDK. It starts device discovery, reconnects to
 * the last used device, connects the device the user picks, and picks which of that device's
 * services plays media, controls playback and sets volume. It then sends each result to the
 * registered MediaEventListener consumers. DeviceEventListener turns discovery callbacks into
 * onDeviceConnected and onDeviceDisconnected2. Connecting subscribes to play state and media info,
 * or falls back to a Timer poll. Each state that PlayStateResponseListener receives drives the
 * mini controller, the notification service and the consumers. Most fields are read and written on
 * the UI thread behind UiUtils.checkUiThread. The cached MediaControl and MediaPlayer last until a
 * disconnect clears them. Callers must pair onActivityResumed with onActivityPaused so the
 * activity counter and the discovery UI counter stay balanced.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaControl.PlayStateListener;
import com.connectsdk.service.capability.MediaControl.PlayStateStatus;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceCommandError;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.WebAppSession;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.widgets.CheckableImageButton;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.castcompanion.CCLService;
import com.garvelin.cast.util.connectsdkhelper.castcompanion.CastManager;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleManager;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleServlet;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.garvelin.cast.util.connectsdkhelper.ui.ConnectDialogs;
import com.garvelin.cast.util.connectsdkhelper.ui.MiniController;
import com.garvelin.cast.util.connectsdkhelper.ui.PairingDialog;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: the constructor is private and the one instance is reached through
 * getInstance, so every activity shares the same connected device, cached controls and consumer
 * set.
 */
public class CastSessionManager {

    private static final String LOG_TAG = CastSessionManager.class.getName();
    /**
     * Shared formatter for lastStartTime. Its time zone is set to UTC immediately before each
     * format call in startNotificationService, whose runnable is posted to the UI thread, so all
     * uses happen on that one thread.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Discovery reports only devices offering both capabilities in this filter: video playback
     * plus some form of media control.
     */
    private static final CapabilityFilter capabilityFilter = new CapabilityFilter("MediaPlayer.Play.Video", "MediaControl.Any");
    /**
     * Written once, under the class lock in getInstance, and never reset, so the first caller's
     * CastPlayerListener stays in use for the life of the process.
     */
    private static CastSessionManager instance = null;
    /**
     * One listener object is shared by every discovered device, so removeListener in
     * onDeviceRemoved matches the object that addListener registered.
     */
    private final DeviceEventListener deviceEventListener = new DeviceEventListener();
    /**
     * Changed only by a JSON message from the CCLService channel, and only while the current media
     * is an adaptive stream; needsKeepAlive reads it.
     */
    private boolean korzEnabled = false;
    private DiscoveryManager discoveryManager = null;
    private MediaInfo currentMediaInfo = null;
    /**
     * The device whose session is active; set in onDeviceConnected and cleared in
     * onDeviceDisconnected2, and most capability checks fall back to it.
     */
    private ConnectableDevice connectedDevice = null;
    /**
     * Lazily resolved by getMediaControl, replaced by the control returned from a successful
     * launch, and set to null only on disconnect so the next session resolves it again.
     */
    private MediaControl mediaControl = null;
    /**
     * Lazily resolved and cached by getMediaPlayer; a null result is not cached, so the service
     * lookup repeats until a player is found.
     */
    private MediaPlayer mediaPlayer = null;
    private CheckableImageButton pickerButton = null;
    /**
     * Copy-on-write set, so a consumer can remove itself while a notification loop is iterating
     * without a ConcurrentModificationException; adding the same consumer twice keeps one entry.
     */
    private Set<MediaEventListener> consumers = new CopyOnWriteArraySet<>();
    private MediaPlaybackControls playbackHelper = new MediaPlaybackControls(this);
    private MiniController miniController = null;
    /**
     * The MediaInfo this class last launched. MediaInfoResponseListener compares its URL with what
     * the device reports to decide whether the app's richer object or the device's object becomes
     * currentMediaInfo.
     */
    private MediaInfo lastPlayedInfo = null;
    /**
     * Last device-reported position in milliseconds and the wall-clock time it arrived; -1 in
     * either means there is no sample, and both feed the extrapolation in calculatePosition.
     */
    private long lastPosition = -1;
    private long lastPositionTime = -1;
    private MediaEventListener lastConsumer;
    /**
     * Set from connectToDevice's dontLaunchPlayingActivity flag; the next
     * startPlayingActivityIfNeeded call only clears it and opens nothing.
     */
    private boolean skipNextPlay = false;
    private WebAppSession webAppSession = null;
    /**
     * Volume as the SDK's 0 to 1 fraction, cached from fetches, subscriptions and successful sets.
     */
    private float volume = 0f;
    /**
     * Milliseconds, -1 until fetchDuration succeeds; resetPositions returns it to -1 at each new
     * launch and on stop.
     */
    private long durationMs = -1;
    private boolean visible = false;
    private MediaControl.PlayStateStatus lastPlayStatus = null;
    /**
     * Resumed minus paused activities as counted by onActivityResumed and onActivityPaused;
     * hasActivityResumed tests it for a value above 0 to choose the poll interval.
     */
    private int activityCount = 0;
    /**
     * When true, requestPlayState answers Playing without asking the device; it is set only when
     * neither subscription nor polling is possible and cleared on each new connection and on
     * disconnect.
     */
    private boolean playStateUnavailable = false;
    /**
     * A non-null value means the subscription exists, which stops subscribePlayState and
     * subscribeToMediaInfo from subscribing twice in one session.
     */
    private PlayStateResponseListener playStateListener;
    private MediaInfoResponseListener mediaInfoListener;
    private Dialog pairingDialog = null;
    private long connectedAt = -1;
    /**
     * Non-null while play-state polling runs; stopPolling cancels it and sets it to null, which
     * also ends the self-rescheduling chain of PlayStatePollTask.
     */
    private Timer pollTimer = null;
    private String lastStartTime;
    /**
     * Payload from the picker, held across the asynchronous connect and handed to consumers in
     * notifyConsumersConnected.
     */
    private PlaybackPayload pendingPayload = null;
    private CastPlayerListener appUtils;
    private String appId;
    Context context;
    /**
     * Non-null while the device picker is open; reconnectLastDevice does not auto-connect then, so
     * it does not compete with the user's choice.
     */
    private Dialog pickerDialog;
    private boolean debugLogging = false;
    /**
     * The last status that started the notification service and updated the mini controller;
     * onMediaPlaying compares against it to skip repeats.
     */
    private PlayStateStatus lastNotifiedStatus = null;

    /**
     * The statuses for which startPlayingActivityIfNeeded opens the playing screen; Idle, Finished
     * and Unknown open nothing.
     */
    private static boolean isActiveStatus(PlayStateStatus status) {
        return status == PlayStateStatus.Buffering ||
                status == PlayStateStatus.Playing ||
                status == PlayStateStatus.Paused;
    }

    /**
     * One-shot timer task that reschedules itself, so polling continues only while a device is
     * connected and pollTimer is still set.
     */
    private class PlayStatePollTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on the Timer's own background thread, so the work is handed to
            // UiUtils.runNowOrPost rather than touching UI-thread state here.
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    // Once the device is gone no new task is scheduled, so the poll chain stops by
                    // itself.
                    if (connectedDevice != null) {
                        requestPlayState(null, true);
                        //If state is playing and activity has resumed, get state every minute, otherwise every 5 minutes
                        long delay = isPlayingState(lastPlayStatus) && hasActivityResumed() ? 60000 : 300000;
                        // stopPolling cancels the Timer and sets this field to null, so the check
                        // ends the chain instead of scheduling on a cancelled Timer, which throws
                        // IllegalStateException; purge drops cancelled tasks from the queue first.
                        if (pollTimer != null) {
                            pollTimer.purge();
                            pollTimer.schedule(new PlayStatePollTask(), delay);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the application context from the listener so the singleton holds no activity, then
     * runs init, which needs context and appUtils to be set already.
     */
    private CastSessionManager(final CastPlayerListener app) {
        debugLogging = AppConfig.isDebug();
        appUtils = app;
        context = app.getApplicationContext();
        init();
    }

    /**
     * The argument only matters on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static synchronized CastSessionManager getInstance(@Nullable CastPlayerListener application) {
        if (instance == null) {
            //Use the generic app if the app passed in is null
            instance = new CastSessionManager(application == null ? (CastPlayerListener) AppLogger.getApp() : application);
        }
        return instance;
    }

    /**
     * Errors built locally use code -1, which marks them as produced here and not by a device.
     */
    private static ServiceCommandError mediaControlNullError() {
        return new ServiceCommandError(-1, "Media control is null.", null);
    }

    /**
     * Updates the DeviceType flag, registers or unregisters its service and discovery classes,
     * then restarts discovery so the change takes effect; restartDiscovery requires the UI thread.
     */
    public void setDeviceEnabled(DeviceType device, boolean enabled) {
        device.setEnabled(enabled);
        DiscoveryManager discoveryManager = getDiscoveryManager();
        if (enabled) {
            discoveryManager.registerDeviceService(device.getServiceClass(), device.getDiscoveryClass());
        } else {
            discoveryManager.unregisterDeviceService(device.getServiceClass(), device.getDiscoveryClass());
        }
        restartDiscovery();
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public String getLastStartTime() {
        return lastStartTime;
    }

    public boolean isKorzEnabled() {
        return korzEnabled;
    }

    public DiscoveryManager getDiscoveryManager() {
        return discoveryManager;
    }

    /**
     * True only while connected and while some service of the connected device matches the fixed
     * substrings in isSamsungDevice.
     */
    public boolean isCastDeviceConnected() {
        return isConnected() && isSamsungDevice(connectedDevice);
    }

    public boolean isSamsungDevice(ConnectableDevice device) {
        return matchesDevice(device, "samsung", "allshare");
    }

    /**
     * Returns true at the first service whose lowercased model name, manufacturer or model
     * description contains modeName, or whose lowercased model number contains modelNumber. Only
     * the device values are lowercased, so both search strings must already be lowercase. Null
     * fields are skipped, and a device without services gives false. For example, manufacturer
     * "ACME Corp" with modeName "acme" matches.
     */
    protected boolean matchesDevice(ConnectableDevice device, String modeName, String modelNumber) {
        Collection<DeviceService> services = device.getServices();
        boolean ret = false;
        for (DeviceService s : services) {
            ServiceDescription sd = s.getServiceDescription();

            // The parentheses group the manufacturer and description tests together, but every
            // test is joined by OR, so any single field match is enough.
            ret = (sd.getModelName() != null && sd.getModelName().toLowerCase().contains((modeName))) ||
                    (sd.getModelNumber() != null && sd.getModelNumber().toLowerCase().contains(modelNumber)) ||
                    (sd.getManufacturer() != null && sd.getManufacturer().toLowerCase().contains(modeName) ||
                            sd.getModelDescription() != null && sd.getModelDescription().toLowerCase().contains(modeName));

            if (ret) {
                break;
            }
        }
        return ret;
    }

    /**
     * Null until the first status arrives and again after a disconnect; it is changed only through
     * setLastPlayStatus and onDeviceDisconnected2.
     */
    public PlayStateStatus getPlayStatus() {
        return lastPlayStatus;
    }

    public boolean isPlayStateAvailable() {
        return !playStateUnavailable;
    }

    /**
     * Plain flag set by callers; no code shown here reads it apart from this getter.
     */
    public boolean isVisible() {
        UiUtils.checkUiThread();
        return visible;
    }

    public void setVisible(boolean visible) {
        UiUtils.checkUiThread();
        this.visible = visible;
    }

    public MediaInfo getMediaInfo() {
        return currentMediaInfo;
    }

    protected ConnectableDevice getConnectedDevice() {
        return connectedDevice;
    }

    public MediaPlaybackControls getPlaybackHelper() {
        return playbackHelper;
    }

    /**
     * Must be paired with onActivityPaused. It counts the resume, attaches the activity's mini
     * controller, picker button and consumer, refreshes play state, and raises the discovery
     * manager's UI counter.
     */
    public void onActivityResumed(Activity activity, CheckableImageButton castMenuButton,
                                 MediaEventListener consumer, MiniController miniController) {
        UiUtils.checkUiThread();
        activityCount++;
        if (activityCount <= 0) {
            //This is very very odd
            AppLogger.reportException(new Exception("Activity count is " + activityCount +
                    " on resume of " + activity.getClass().getSimpleName()));
        }
        this.miniController = miniController;
        setPickerButton(castMenuButton, activity);
        addConsumer(consumer);
        // requestPlayState returns false when no session is connected or the request threw, so
        // resuming any activity then hides the mini controller, stops the notification service and
        // clears positions.
        if (!requestPlayState(null, true)) {
            onPlaybackStopped(PlayStateStatus.Finished);
        }
        if (discoveryManager != null) {
            discoveryManager.incrementUICounter();
        } else {
            AppLogger.reportException(new Exception("Discovery manager is null, very odd"));
        }
    }

    /**
     * Reverses onActivityResumed. The mini controller and picker button are cleared only when they
     * are the same objects passed in, so views that another activity registered stay attached.
     */
    public void onActivityPaused(Activity activity, CheckableImageButton castMenuButton,
                                MediaEventListener consumer, MiniController miniController) {
        UiUtils.checkUiThread();
        activityCount--;
        if (activityCount > 0) {
            //This is very very odd
            AppLogger.reportException(new Exception("Activity count is " + activityCount +
                    " on pause of " + activity.getClass().getSimpleName()));
        }
        if (this.miniController == miniController) {
            this.miniController = null;
        }
        clearPickerButton(castMenuButton);
        removeConsumer(lastConsumer);
        removeConsumer(consumer);
        if (discoveryManager != null) {
            discoveryManager.decrementUICounter();
        } else {
            AppLogger.reportException(new Exception("Discovery manager is null, very odd"));
        }
    }

    /**
     * Consumers receive every notification loop in this class; both add and remove assert the UI
     * thread.
     */
    public void addConsumer(MediaEventListener consumer) {
        UiUtils.checkUiThread();
        consumers.add(consumer);
    }

    public void removeConsumer(MediaEventListener consumer) {
        UiUtils.checkUiThread();
        consumers.remove(consumer);
    }

    /**
     * Setup runs in a fixed order. The cast app id is set, then DiscoveryManager.init runs before
     * getInstance, then last-device reconnect is queued if the app has a previous session. Filters
     * and pairing level are set before start, and the enabled device services are registered later
     * on the UI thread. Any Throwable is reported and shown as a toast instead of failing
     * construction.
     */
    public void init() {
        try {
            appId = context.getString(R.string.chromecast_app_id);
            CCLService.setAppId(appId);
            DiscoveryManager.init(context);
            discoveryManager = DiscoveryManager.getInstance();
            AppLogger.log("Discovery manager " + discoveryManager);
            if (appUtils.hasPrevious()) {
                reconnectLastDevice();
                // Reconnect is handled twice: reconnectLastDevice watches discovery here, and
                // CastManager is also told to reconnect on start.
                CastManager.enableReconnectOnStart();
            }
            discoveryManager.setCapabilityFilters(capabilityFilter);
            discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
            // Add a listener to discover when devices enter and exit the network
            discoveryManager.addListener(new DiscoveryManagerListener() {

                @Override
                public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                    device.addListener(deviceEventListener);
                }

                @Override
                public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {

                }

                @Override
                public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                    device.removeListener(deviceEventListener);
                }

                @Override
                public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {

                }
            });
            discoveryManager.start();
            // Each enabled type is registered inside its own try, so a type whose classes fail to
            // load is reported and the remaining types still register.
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    List<DeviceType> enabled = DeviceType.getEnabledTypes();
                    for (DeviceType type : enabled) {
                        try {
                            if (debugLogging) {
                                Log.i(LOG_TAG, "Registering " + type.getLabel());
                            }
                            discoveryManager.registerDeviceService(type.getServiceClass(), type.getDiscoveryClass());
                        } catch (final Throwable ex) {
                            Log.w(LOG_TAG, ex);
                            AppLogger.reportException(ex);
                        }
                    }

                }
            });
            // At startup, a notification left from an earlier run is removed when nothing is
            // connected or playing; when the notification stays, the service is asked to refresh
            // its state.
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    boolean removed = stopNotificationIfIdle(context);
                    if (!removed) {
                        MediaNotificationService.refreshNotificationState();
                    }
                }
            });
        } catch (final Throwable ex) {
            if (context != null) {
                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.generic_error_contact_support, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                AppLogger.reportException(new Exception("Context is null!"));
            }
            Log.w(LOG_TAG, "Error ", ex);
            AppLogger.reportException(ex);
        }

    }

    /**
     * Reads the stored device id and deletes it at once, so a failed reconnect is not retried on
     * the next start; onDeviceConnected stores it again after success. A temporary discovery
     * listener then waits for that id for 20 seconds.
     */
    private void reconnectLastDevice() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                final String deviceID = sp.getString("connectsdkhelper.lastdevice", null);
                clearLastDevice();
                // Deadline in wall-clock milliseconds: if this runs at time T, devices with the
                // stored id are accepted until T + 20000.
                final long end = System.currentTimeMillis() + 20000;
                if (deviceID != null) {
                    UiUtils.checkUiThread();
                    DiscoveryManagerListener discoverListener = new DiscoveryManagerListener() {
                        @Override
                        public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
                            if (System.currentTimeMillis() <= end) {
                                if (device.getId().equals(deviceID)) {
                                    // Captured so the posted runnable can remove this anonymous
                                    // listener after it takes its one device.
                                    final DiscoveryManagerListener self = this;
                                    UiUtils.postToUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the UI thread because a connection
                                            // may have been made, or the picker opened, between
                                            // the discovery callback and this post; the device's
                                            // id is also compared again.
                                            if (!isConnected() && device.isConnectable()
                                                    && device.getId().equals(deviceID) && pickerDialog == null) {
                                                discoveryManager.removeListener(self);
                                                // Devices recognised by isChromecast are left to the
                                                // cast reconnect path and not connected here.
                                                if (!isChromecast(device)) {
                                                    UiUtils.runNowOrPost(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Log.i(LOG_TAG, "Reconnecting on start");
                                                            connectDevice(device, null);
                                                        }
                                                    });
                                                } else {
                                                    Log.i(LOG_TAG, "Ignore reconnect for cast device");
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                // The listener removes itself only when a device shows up after
                                // the deadline; until then it stays registered on the discovery
                                // manager.
                                discoveryManager.removeListener(this);
                            }
                        }

                        @Override
                        public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
                        }

                        @Override
                        public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
                        }

                        @Override
                        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError serviceCommandError) {
                        }
                    };
                    discoveryManager.addListener(discoverListener);
                }
            }
        });


    }

    private void clearLastDevice() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the id is gone before anything else reads the
        // preferences.
        sp.edit().remove("connectsdkhelper.lastdevice").commit();
    }

    /**
     * Does nothing when no session is connected. Players that cannot replace media while playing
     * first get a stop; on a successful stop the launch waits one second, and on a failed stop it
     * launches immediately anyway.
     */
    public void playMedia(final MediaInfo info, final long position, final long duration, final int count) {
        Log.i(LOG_TAG, "Going to play video from " + info.getUrl());
        appUtils.selectSubtitle(info.getSubtitleInfo());
        if (isConnected()) {
            final MediaControl mediaControl = getMediaControl();
            if (mediaControl != null && !canPlayWithoutStopping()) {
                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.w(LOG_TAG, "Was able to stop before playing " + response);
                        UiUtils.getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playVideoNow(info, position, duration, count);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Log.w(LOG_TAG, "Unable to stop before playing, going to try anyways.",
                                error);
                        playVideoNow(info, position, duration, count);
                    }
                });
            } else {
                playVideoNow(info, position, duration, count);
            }
        }
    }

    /**
     * AirPlayService, WebOSTVService and cast (CCLService) players take a new launch without a
     * prior stop.
     */
    private boolean canPlayWithoutStopping() {
        AppLogger.log("serviceCanPlayWithoutStoppingFirst");
        MediaPlayer mediaPlayer = getMediaPlayer();
        return mediaPlayer instanceof AirPlayService || isCastDevice() || mediaPlayer instanceof WebOSTVService;
    }

    /**
     * Launches on the resolved MediaPlayer. For CCLService players, subtitles are removed from
     * info before launch and sent over the message channel afterwards; other players get them
     * inside the MediaInfo. lastPlayedInfo and currentMediaInfo are set before the launch, so
     * state callbacks arriving during the launch already see the new media.
     */
    private void playVideoNow(final MediaInfo info, final long position, final long duration, final int count) {
        AppLogger.log("playVideoFinalMethod");
        UiUtils.checkUiThread();
        // Keeps the subtitle reference before it may be nulled below, so handleLaunch can still
        // send its URL to a CCLService player.
        final SubtitleInfo onTheFlySubtitles = info.getSubtitleInfo();
        if (canSetSubtitlesOnTheFly() && info.getSubtitleInfo() != null) {
            info.setSubtitleInfo(null);
        }
        final MediaPlayer mediaPlayer = getMediaPlayer();
        lastPlayedInfo = info;
        Log.i(LOG_TAG, "Set media info from play");
        setMediaInfo(info);
        MediaPlayer.LaunchListener launchListener = new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
                handleLaunch(mediaLaunchObject);
            }

            public void handleLaunch(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
                if (mediaLaunchObject != null) {
                    // The launch's own control replaces the cached one, so later pause, seek and
                    // state calls address the session that was actually started.
                    mediaControl = mediaLaunchObject.mediaControl;
                }
                notifyPlaybackStarted();
                // When play state is unavailable, onMediaReady was already called synchronously
                // right after the playMedia call below, so it is not repeated here.
                if (!playStateUnavailable) {
                    appUtils.onMediaReady(mediaPlayer, info);
                }
                // On a CCLService player the receiver is brought in line with the new media: it
                // gets the kept subtitle URL, or a removeSubtitles message when the media has
                // none.
                if (canSetSubtitlesOnTheFly()) {
                    if (onTheFlySubtitles != null) {
                        sendSubtitleUrl(onTheFlySubtitles.getUrl());
                    } else {
                        removeSubtitles();
                    }
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Log.d(LOG_TAG, "Display video failure: ", error);
                boolean isRetry = false;
                final MediaPlayer mediaPlayer = getMediaPlayer();
                // For AirPlayService players, error code 453 follows the success path, so
                // consumers are told playback started instead of getting an error.
                if (mediaPlayer != null && mediaPlayer instanceof AirPlayService) {
                    if (error.getCode() == 453) {
                        isRetry = true;
                    }
                }
                if (isRetry) {
                    notifyPlaybackStarted();
                } else {
                    boolean tryAgain = false;
                    if (!tryAgain) {
                        notifyPlayError(info, position, duration, error, count);
                    }
                }

            }

            // Runs after a launch counts as started. It clears old positions, subscribes to media
            // info and play state (each only once per session), seeks when the device could not
            // start at the position, and notifies consumers. It then schedules state checks,
            // refreshes the mini controller and records Playing.
            private void notifyPlaybackStarted() {
                UiUtils.checkUiThread();
                resetPositions();
                subscribeToMediaInfo();
                subscribePlayState();
                // Devices that cannot start at a position get a seek after launch instead; a
                // position of 0 or less needs no seek.
                if (!canStartVideoAtPosition(duration)) {
                    boolean mayNeedToSeek = position > 0;
                    if (mayNeedToSeek) {
                        seekToPosition((int) position, 0);
                    }
                }
                for (MediaEventListener consumer : consumers) {
                    try {
                        consumer.onMediaInfoChanged(info);
                    } catch (Throwable ex) {
                        Log.w(LOG_TAG, "Failure notifying consumer of success " + consumer, ex);
                    }
                }
                // Without play-state subscription nothing pushes updates, so position and state
                // are each read once, two seconds after the launch.
                if (!canSubscribePlayState()) {
                    UiUtils.getMainHandler().postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            fetchPosition(null);
                            requestPlayState(null, true);
                        }
                    }), 2000);
                }
                refreshMiniController();
                setLastPlayStatus(PlayStateStatus.Playing);
                // Devices that can read play state but not subscribe get one request now and one
                // ten seconds later, to pick up the state after the launch settles.
                if (connectedDevice != null && !canSubscribePlayState() && hasCapabilityOnControl("MediaControl.PlayState")) {
                    requestPlayState(null, true);
                    UiUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPlayState(null, true);
                        }
                    }, 10000);
                }
            }
        };
        try {
            if (mediaPlayer != null) {
                // Devices found by isFireTv get the URL passed through NetworkUtils.encodeUrl
                // before launch; this changes info itself, which is also lastPlayedInfo.
                if (isFireTv(connectedDevice)) {
                    info.setUrl(NetworkUtils.encodeUrl(info.getUrl()));
                }
                // duration is passed to canStartVideoAtPosition because for AirPlayService players
                // starting at a position depends on a known positive duration.
                if (canStartVideoAtPosition(duration)) {
                    mediaPlayer.playMedia(info, position, duration, false, launchListener);
                } else {
                    mediaPlayer.playMedia(info, false, launchListener);
                }
                // With play state unavailable, playback is assumed to be running as soon as the
                // launch call returns.
                if (playStateUnavailable) {
                    appUtils.onMediaReady(mediaPlayer, info);
                }
            } else {
                // No player could be resolved, so consumers get an error with code -1 and the
                // app's start-failure message.
                notifyPlayError(info, position, duration, new ServiceCommandError(-1, context.getString(R.string.problem_starting_video_playback_error_message), null), count);
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Error playing video " + info.getUrl());
            // Any exception from the launch becomes a code -1 error carrying the exception's
            // message, so consumers always hear of the failure.
            notifyPlayError(info, position, duration, new ServiceCommandError(-1, ex.getMessage(), ex), count);
        }
    }

    /**
     * Passes a dummy duration of 1 so that an AirPlayService player, which needs a positive
     * duration, is judged on its ability alone.
     */
    public boolean canPlayFromStart() {
        return canStartVideoAtPosition(1);
    }

    /**
     * Uses the resolved player when it is a DeviceService, otherwise the connected device's
     * capability. For AirPlayService or isAirPlay the duration must be positive: with duration 0
     * it returns false, so playVideoNow launches without a position and seeks afterwards.
     */
    private boolean canStartVideoAtPosition(long duration) {
        AppLogger.log("canStartVideoAtPosition");
        MediaPlayer mediaPlayer = getMediaPlayer();
        boolean ret = false;
        if (mediaPlayer != null && mediaPlayer instanceof DeviceService) {
            if (mediaPlayer instanceof AirPlayService) {
                ret = duration > 0;
            } else {
                ret = ((DeviceService) mediaPlayer).hasCapability("MediaPlayer.Play.VideoAtPosition");
            }
        } else if (connectedDevice != null && connectedDevice.hasCapability("MediaPlayer.Play.VideoAtPosition")) {
            if (isAirPlay()) {
                ret = duration > 0;
            } else {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Each consumer gets the media, requested position, duration, error code, error payload and
     * retry count; a consumer that throws is logged and the rest are still notified.
     */
    private void notifyPlayError(MediaInfo info, long position, long duration, ServiceCommandError error, int count) {
        UiUtils.checkUiThread();
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onMediaEvent(info, position, duration, error.getCode(), error.getPayload(), count);
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, ex);
            }
        }
    }

    /**
     * Reads play state first and lets SeekListener act on the result. keepListener is true, so the
     * state also passes through PlayStateResponseListener and updates this class before
     * SeekListener receives it.
     */
    void seekToPosition(final int position, final int count) {
        requestPlayState(new SeekListener(this, position, count), true);
    }

    /**
     * Requires an active connection in addition to a valid status, so a stale lastPlayStatus does
     * not count once the session is gone.
     */
    public boolean isPlayingState(PlayStateStatus status) {
        return isConnected() && isValidStatus(status);
    }

    /**
     * Valid means null, Idle and Finished are excluded, leaving Unknown, Paused, Buffering and
     * Playing.
     */
    public boolean isValidStatus(PlayStateStatus status) {
        return status != null && status != PlayStateStatus.Idle && status != PlayStateStatus.Finished;
    }

    /**
     * Tears down playback UI and side effects: hides the mini controller, stops the notification
     * service and phone audio, and clears position samples. The status argument does not change
     * what happens.
     */
    private void onPlaybackStopped(PlayStateStatus status) {
        hideMiniController();
        stopMediaService();
        stopNotification();
        resetPositions();
    }

    private void stopNotification() {
        PhoneAudioPlayer.stopPhoneAudio();
    }

    /**
     * A failure to stop the service is logged and reported, not thrown, so teardown continues.
     */
    private void stopMediaService() {
        if (context != null) {
            try {
                context.stopService(new Intent(context, MediaNotificationService.class));
            } catch (Throwable ex) {
                Log.w(LOG_TAG, ex);
                AppLogger.reportException(ex);
            }
        }
    }

    /**
     * Sets the -1 "no sample" markers that calculatePosition and getCurrentPosition test for.
     */
    private void resetPositions() {
        UiUtils.checkUiThread();
        lastPosition = -1;
        lastPositionTime = -1;
        durationMs = -1;
    }

    /**
     * Shows the mini controller on every call, but starts the notification service and updates the
     * paused state only when the status really changes. Playing and Buffering count as the same
     * state. For example, last Playing then Buffering is ignored, while last Paused then Playing
     * notifies.
     */
    private void onMediaPlaying(final PlayStateStatus status) {
        if (debugLogging) {
            Log.i(LOG_TAG, "mediaPlayingFunctions");
        }
        showMiniController();
        if (status != lastNotifiedStatus &&
                (status != PlayStateStatus.Playing || PlayStateStatus.Buffering != lastNotifiedStatus) &&
                (status != PlayStateStatus.Buffering || PlayStateStatus.Playing != lastNotifiedStatus)) {
            if (debugLogging) {
                Log.i(LOG_TAG, "calling mediaPlayingFunctions with new status " + status);
            }
            lastNotifiedStatus = status;
            startNotificationService(status);
            updateMiniControllerPaused(status);
        } else {
            if (debugLogging) {
                Log.i(LOG_TAG, "ignoring mediaPlayingFunctions because status is the same " +
                        status + " == " + lastNotifiedStatus);
            }
        }
    }

    /**
     * Starts the notification service only if no notification is active, and records the start
     * time as a UTC timestamp. On isOreoOrLater builds with the app in the background it uses
     * startForegroundService. If a plain startService throws IllegalStateException, that is
     * reported and retried as a foreground start on isOreoOrLater builds.
     */
    private void startNotificationService(final PlayStateStatus status) {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.log("Starting service if not started: " + String.valueOf(status));
                if (!MediaNotificationService.isNotificationActive()) {
                    AppLogger.log("Starting service: " + String.valueOf(status));
                    Intent service = new Intent(context, MediaNotificationService.class);
                    service.setPackage(context.getPackageName());
                    Date now = new Date();
                    timestampFormat.setTimeZone(utcTimeZone);
                    lastStartTime = timestampFormat.format(now);
                    if (AppConfig.isOreoOrLater && !AppConfig.isAppInForeground(context)) {
                        AppLogger.log("Starting foreground service");
                        context.startForegroundService(service);
                        AppLogger.log("Started foreground service");
                    } else {
                        try {
                            context.startService(service);
                        } catch (IllegalStateException ex) {
                            AppLogger.reportException(ex);
                            Log.w(LOG_TAG, ex);
                            if (AppConfig.isOreoOrLater) {
                                AppLogger.log("Got exception because not on foreground, trying to start foreground service");
                                context.startForegroundService(service);
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Unknown and Paused show the mini controller as paused; any other status shows it as playing.
     * A null status is reported as an exception instead of being passed to the switch.
     */
    private void updateMiniControllerPaused(PlayStateStatus status) {
        if (status == null) {
            AppLogger.reportException(new NullPointerException("status null"));
        } else {
            switch (status) {
                case Unknown:
                case Paused:
                    if (miniController != null) {
                        miniController.setPlaybackPaused(true);
                    }
                    break;
                default:
                    if (miniController != null) {
                        miniController.setPlaybackPaused(false);
                    }
            }
        }
    }

    /**
     * Refreshes only when switching from GONE to VISIBLE, so repeated playing updates do not
     * refresh an already visible controller; an INVISIBLE controller is left as it is. Failures
     * are logged, not thrown.
     */
    private void showMiniController() {
        try {
            if (miniController != null) {
                if (miniController.getVisibility() == View.GONE) {
                    miniController.setVisibility(View.VISIBLE);
                    refreshMiniController();
                }
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Error showing mini controller.", ex);
        }
    }

    private void refreshMiniController() {
        try {
            if (miniController != null) {
                miniController.refresh();
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Error showing mini controller.", ex);
        }
    }

    private void hideMiniController() {
        try {
            if (miniController != null) {
                miniController.setVisibility(View.GONE);
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, "Error hiding mini controller.", ex);
        }
    }

    /**
     * Title of the current media, built by buildTitle; UI-thread only because buildTitle may call
     * isConnected.
     */
    public String getTitle() {
        UiUtils.checkUiThread();
        MediaInfo info = getMediaInfo();
        return buildTitle(info);
    }

    /**
     * With media info the title is its title, then a space and the description when one exists, so
     * "Movie" and "Part 2" give "Movie Part 2". Without info but with a connection it is the
     * video_on text plus the device's friendly name. Otherwise it is an empty string.
     */
    public String buildTitle(MediaInfo info) {
        String title = "";
        if (info != null) {
            String description = info.getDescription() != null ? " " + info.getDescription() : "";
            title = info.getTitle() + description;
        } else {
            if (isConnected()) {
                title = context.getString(R.string.video_on) + " " + connectedDevice.getFriendlyName();
            }
        }
        return title;
    }

    /**
     * Opens PlayingActivity only when the device reports Buffering, Playing or Paused and
     * appUtils.isReady. The state request uses keepListener false, so this check does not update
     * lastPlayStatus or notify consumers. One skipNextPlay flag suppresses one call, and with play
     * state unavailable nothing is opened.
     */
    public void startPlayingActivityIfNeeded(final Activity activity, final Bundle bundle) {
        if (skipNextPlay) {
            skipNextPlay = false;
        } else {
            if (!playStateUnavailable) {
                requestPlayState(new MediaControl.PlayStateListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onSuccess(PlayStateStatus status) {
                        handleStatus(status);
                    }

                    @SuppressLint("NewApi")
                    public void handleStatus(PlayStateStatus status) {
                        if (isActiveStatus(status)) {
                            if (appUtils.isReady()) {
                                try {
                                    Intent intent = new Intent(activity, PlayingActivity.class);
                                    intent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
                                    // The bundle goes to startActivity only on TV builds and only
                                    // when it is non-null; otherwise the plain form is used.
                                    if (bundle == null || !AppConfig.isTv) {
                                        activity.startActivity(intent);
                                    } else {
                                        activity.startActivity(intent, bundle);
                                    }
                                } catch (Throwable ex) {
                                    Log.w(LOG_TAG, "Error starting activity.", ex);
                                    appUtils.reportException(ex);
                                }
                            }
                        }
                    }

                    // Errors are only logged here, because showStateError is called with showToast
                    // false.
                    @Override
                    public void onError(ServiceCommandError error) {
                        showStateError(error, false);
                    }
                }, false);
            }
        }


    }

    /**
     * Always logs the error; a toast is shown only when asked for and only if the session can
     * report play state, so sessions that cannot do so show nothing.
     */
    protected void showStateError(ServiceCommandError error, boolean showToast) {
        Log.w(LOG_TAG, "Error getting player state.", error);
        if (canCheckPlayState() && showToast) {
            Toast.makeText(context, context.getString(R.string.error_playback_state_start) + ": " + error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A session counts as connected when the tracked device reports connected or a web app session
     * exists. Because this asserts the UI thread, every method that calls it needs the UI thread
     * too.
     */
    public boolean isConnected() {
        UiUtils.checkUiThread();
        return (connectedDevice != null && connectedDevice.isConnected()) || webAppSession != null;
    }

    /**
     * The button is never left checkable here; its checked flag mirrors isConnected. connectDevice
     * makes it checkable and unchecked while a connection is pending.
     */
    public void updatePickerButton() {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (pickerButton != null) {
                    if (isConnected()) {
                        pickerButton.setCheckable(false);
                        pickerButton.setChecked(true);
                    } else {
                        pickerButton.setCheckable(false);
                        pickerButton.setChecked(false);
                    }
                }
            }
        });

    }

    /**
     * The click listener holds the activity only weakly, so the singleton's button does not keep a
     * destroyed activity alive. When get() returns null, showConnectOptions does nothing.
     */
    public void setPickerButton(final CheckableImageButton button, final Activity activity) {
        UiUtils.checkUiThread();
        pickerButton = button;
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePickerButton();
                    showConnectOptions(activityRef.get(), false, null);
                }
            });
            updatePickerButton();
        }
    }

    /**
     * A null or finishing activity shows nothing. A connected session gets the disconnect dialog,
     * otherwise the device picker opens.
     */
    public void showConnectOptions(Activity activity, boolean dontLaunchPlayingActivity, PlaybackPayload pendingPayload) {
        if (activity != null && !activity.isFinishing()) {
            if (isConnected()) {
                showConnectedDialog(activity);
            } else {
                showDevicePicker(activity, dontLaunchPlayingActivity, pendingPayload);
            }
        }
    }

    /**
     * Offers to disconnect from the connected device; the dialog is shown only while the activity
     * is alive, and a RuntimeException from show is logged.
     */
    private void showConnectedDialog(final Activity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        String message = activity.getString(R.string.connected_to_start, connectedDevice.getFriendlyName());
        builder.content(message)
                .canceledOnTouchOutside(true)
                .negativeText(activity.getString(R.string.cancel_dialog_button))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .positiveText(activity.getString(R.string.disconnect))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        disconnect();
                    }
                });
        Dialog dialog = builder.build();
        if (UiUtils.isActivityAlive(activity)) {
            try {
                dialog.show();
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, ex);
            }
        }
    }

    /**
     * Disconnects the web app session and the device, then runs local teardown at once instead of
     * waiting for the SDK callback. onDeviceDisconnected2 still returns early while any service of
     * the device reports connected.
     */
    public void disconnect() {
        UiUtils.checkUiThread();
        if (webAppSession != null) {
            webAppSession.disconnectFromWebApp();
        }
        if (connectedDevice != null) {
            connectedDevice.disconnect();
            onDeviceDisconnected2(connectedDevice);
        }
    }

    /**
     * pickerDialog is set here and set to null on dismiss; while it is set, the startup reconnect
     * leaves the device alone.
     */
    public void showDevicePicker(final Activity activity, final boolean dontLaunchPlayingActivity, final PlaybackPayload payload) {
        UiUtils.checkUiThread();
        pickerDialog = ConnectDialogs.createConnectDialog(activity, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                pickerDialog = null;
            }
        }, new ConnectDialogs.DeviceSelectedListener() {
            @Override
            public void onDeviceSelected(ConnectableDevice connectableDevice) {
                connectToDevice(activity, connectableDevice, dontLaunchPlayingActivity, payload);
            }
        });
    }

    /**
     * Sets skipNextPlay before connecting so the flag is in place by the time any playing-activity
     * check runs. It then shows a warning dialog for isLG devices whose WebOSTVService version has
     * a major number below 2, or that have only NetcastTVService. DLNAService and AirPlayService
     * entries do not count.
     */
    private void connectToDevice(final Activity activity, ConnectableDevice connectableDevice, boolean dontLaunchPlayingActivity, PlaybackPayload payload) {
        skipNextPlay = dontLaunchPlayingActivity;
        connectDevice(connectableDevice, payload);
        Collection<DeviceService> services = connectableDevice.getServices();
        boolean isLG = false;
        boolean isRoku = false;
        String lgServiceVersion = null;
        for (DeviceService deviceService : services) {
            if (deviceService instanceof DLNAService || deviceService instanceof AirPlayService) {
                //Ignore DLNA and AirPlay
            } else if (deviceService instanceof WebOSTVService) {
                isLG = true;
                ServiceDescription serviceDescription = deviceService.getServiceDescription();
                if (serviceDescription != null) {
                    lgServiceVersion = serviceDescription.getVersion();
                }
            } else if (deviceService instanceof NetcastTVService) {
                isLG = true;
            } else if (deviceService instanceof RokuService) {
                isRoku = true;
            }
        }
        if (isLG) {
            int majorVersion = -1;
            if (lgServiceVersion != null) {
                // The dot is escaped because split takes a regular expression. "1.2.3" gives major
                // 1 and the warning, "4.0" gives 4 and no warning, and a missing or unparsable
                // version stays -1, which also warns.
                String[] versionParts = lgServiceVersion.trim().split("\\.");
                if (versionParts.length > 0) {
                    try {
                        majorVersion = Integer.parseInt(versionParts[0].trim());
                    } catch (NumberFormatException ex) {
                        AppLogger.reportException(ex);
                        Log.w(LOG_TAG, ex);
                    }
                }
            }
            if (majorVersion < 2) {
                DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_warning_dialog_title), activity.getText(R.string.lg_tv_warning));
            }
        }
    }

    /**
     * Stops discovery now and starts it again five seconds later on the main handler; UI-thread
     * only.
     */
    public void restartDiscovery() {
        UiUtils.checkUiThread();
        discoveryManager.stop();
        UiUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                discoveryManager.start();
            }
        }, 5000);


    }

    /**
     * An already connected device goes straight to onDeviceConnected. Otherwise the shared
     * listener is attached so onDeviceReady completes the connection later. When the device has
     * both DLNAService and AirPlayService, only the DLNA service is connected; any other device
     * connects as a whole.
     */
    private void connectDevice(ConnectableDevice connectableDevice, PlaybackPayload payload) {
        UiUtils.checkUiThread();
        pendingPayload = payload;
        if (connectableDevice.isConnected()) {
            onDeviceConnected(connectableDevice);
        } else {
            connectableDevice.addListener(deviceEventListener);
            if (pickerButton != null) {
                // Unchecked but checkable marks a connection in progress; updatePickerButton
                // resets it once the connection succeeds or fails.
                pickerButton.setChecked(false);
                pickerButton.setCheckable(true);
            }
            DeviceService dlnaService = null;
            DeviceService airPlayService = null;
            Collection<DeviceService> services = connectableDevice.getServices();
            for (DeviceService service : services) {
                if (service instanceof DLNAService) {
                    dlnaService = service;
                }
                if (service instanceof AirPlayService) {
                    airPlayService = service;
                }
            }
            boolean isDlna = dlnaService != null;
            boolean isAirplay = airPlayService != null;
            if (isDlna && isAirplay) {
                dlnaService.connect();
            } else {
                connectableDevice.connect();
            }
            AppLogger.trackEvent("connecting", connectableDevice.getModelName(),
                    connectableDevice.getModelNumber());
        }

    }


    public void clearPickerButton(CheckableImageButton castMenuButton) {
        UiUtils.checkUiThread();
        if (this.pickerButton == castMenuButton) {
            this.pickerButton = null;
        }
    }

    /**
     * Returns true once a request was sent or answered, including when it fails with the
     * media-control-null error, and false when not connected or when the call threw. With
     * keepListener true the result first goes through PlayStateResponseListener, which updates
     * this class and consumers, then on to playStateListener, which may be null. With play state
     * unavailable the answer is always Playing.
     */
    public boolean requestPlayState(PlayStateListener playStateListener, boolean keepListener) {
        Log.i(LOG_TAG, "requesting state ");
        boolean requested = false;
        if (isConnected()) {
            PlayStateListener listener = playStateListener;
            if (keepListener) {
                listener = new PlayStateResponseListener(playStateListener);
            }
            try {
                if (playStateUnavailable) {
                    listener.onSuccess(PlayStateStatus.Playing);
                } else {
                    final MediaControl mediaControl = getMediaControl();
                    if (mediaControl != null) {
                        mediaControl.getPlayState(listener);
                    } else {
                        listener.onError(mediaControlNullError());
                    }
                }
                requested = true;
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error getting playback state.");
                if (listener != null) {
                    listener.onError(new ServiceCommandError(-1, "Error getting playback state", e));
                }
            }
        }
        return requested;
    }

    /**
     * Needs an active connection and the PlayState capability on the chosen control, or on the
     * device as a fallback.
     */
    public boolean canCheckPlayState() {
        boolean ret = false;
        if (isConnected()) {
            ret = hasCapabilityOnControl("MediaControl.PlayState");
        }
        return ret;
    }

    /**
     * Only a position above 0 is stored as the new sample with its timestamp and sent to
     * consumers; 0 is still passed to the listener. An unknown duration triggers fetchDuration.
     * The listener gets onError(null) when not connected or when the position cannot be read.
     */
    public void fetchPosition(final MediaControl.PositionListener listener) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {

                    final MediaControl mediaControl = getMediaControl();
                    boolean canControlPosition = hasCapabilityOnControl("MediaControl.Position");
                    if (mediaControl != null && canControlPosition) {
                        mediaControl.getPosition(new MediaControl.PositionListener() {
                            @Override
                            public void onSuccess(Long position) {
                                handlePosition(position);
                            }

                            public void handlePosition(Long position) {
                                UiUtils.checkUiThread();
                                if (position > 0) {
                                    if (getDurationMs() <= 0) {
                                        fetchDuration(null);
                                    }
                                    lastPositionTime = System.currentTimeMillis();
                                    lastPosition = position;
                                    notifyPositionChanged(position);
                                }
                                if (listener != null) {
                                    listener.onSuccess(position);
                                }
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onError(null);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(null);
                    }
                }
            }
        });


    }

    /**
     * Asks the chosen MediaControl directly when it is a DeviceService, so a capability of another
     * service on the same device does not count; otherwise the whole device is asked.
     */
    private boolean hasCapabilityOnControl(String capability) {
        boolean hasCapability = false;
        final MediaControl mediaControl = getMediaControl();
        if (mediaControl != null && mediaControl instanceof DeviceService) {
            DeviceService deviceService = (DeviceService) mediaControl;
            hasCapability = deviceService.hasCapability(capability);
        } else {
            hasCapability = connectedDevice != null && connectedDevice.hasCapability(capability);
        }
        return hasCapability;
    }

    /**
     * Same rule as hasCapabilityOnControl, applied to the resolved MediaPlayer.
     */
    private boolean hasPlayerCapability(String capability) {
        AppLogger.log("hasMediaPlayerCapability");
        boolean hasCapability = false;
        final MediaPlayer mediaPlayer = getMediaPlayer();
        if (mediaPlayer != null && mediaPlayer instanceof DeviceService) {
            DeviceService deviceService = (DeviceService) mediaPlayer;
            hasCapability = deviceService.hasCapability(capability);
        } else {
            hasCapability = connectedDevice != null && connectedDevice.hasCapability(capability);
        }
        return hasCapability;
    }

    /**
     * Same rule again, applied to the VolumeControl picked by getVolumeControl.
     */
    private boolean hasVolumeCapability(String capability) {
        boolean hasCapability = false;
        final VolumeControl volumeControl = getVolumeControl();
        if (volumeControl != null && volumeControl instanceof DeviceService) {
            DeviceService deviceService = (DeviceService) volumeControl;
            hasCapability = deviceService.hasCapability(capability);
        } else {
            hasCapability = connectedDevice != null && connectedDevice.hasCapability(capability);
        }
        return hasCapability;
    }

    /**
     * Position in milliseconds, sent to every consumer; a consumer that throws does not stop the
     * loop.
     */
    private void notifyPositionChanged(Long position) {
        UiUtils.checkUiThread();
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onPositionChanged(position);
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of volume change " + consumer, ex);
            }
        }
    }

    /**
     * Stores a successful duration in durationMs and fills it into a MediaItem only when that
     * item's own duration is still below 0. When not connected nothing happens and the listener is
     * never called.
     */
    public void fetchDuration(final MediaControl.DurationListener listener) {
        if (isConnected()) {
            final MediaControl mediaControl = getMediaControl();
            if (mediaControl != null) {
                mediaControl.getDuration(new MediaControl.DurationListener() {
                    @Override
                    public void onSuccess(Long duration) {
                        handleDuration(duration);
                    }

                    public void handleDuration(Long duration) {
                        if (duration != null) {
                            UiUtils.checkUiThread();
                            durationMs = duration;

                            if (currentMediaInfo instanceof MediaItem) {
                                MediaItem info = (MediaItem) currentMediaInfo;
                                if (info.getDuration() < 0) {
                                    info.setDuration(duration);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onSuccess(duration);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onError(mediaControlNullError());
                }
            }
        }

    }

    /**
     * On success the caller is told first, then the position is read back and PhoneAudioPlayer is
     * moved to it. When not connected no callback is made at all.
     */
    public void seek(int time, final ResponseListener<Object> listener) {
        if (isConnected()) {
            final MediaControl mediaControl = getMediaControl();
            ResponseListener<Object> seekListener = new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (listener != null) {
                        listener.onSuccess(object);
                    }
                    fetchPosition(new MediaControl.PositionListener() {
                        @Override
                        public void onSuccess(Long object) {
                            handlePosition(object);
                        }

                        public void handlePosition(Long position) {
                            PhoneAudioPlayer.seekTo(position);
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            };
            if (mediaControl != null) {
                mediaControl.seek(time, seekListener);
            } else {
                if (listener != null) {
                    listener.onError(mediaControlNullError());
                }
            }
        }
    }

    /**
     * Volume counts as controllable only when it can be both set and read, because volumeUp and
     * volumeDown read before they write.
     */
    public boolean canControlVolume() {
        return isConnected() && hasVolumeCapability("VolumeControl.Set") && hasVolumeCapability("VolumeControl.Get");
    }

    /**
     * Picked again on each call, not cached. A device with both DLNAService and AirPlayService
     * uses the DLNA volume control. Otherwise a device with DLNAService or AirPlayService plus a
     * CCLService volume control uses the CCLService one. Anything else uses the device's own
     * VolumeControl capability. Returns null when not connected.
     */
    public VolumeControl getVolumeControl() {
        VolumeControl volumeControl = null;
        if (isConnected()) {
            boolean hasAirplay = false;
            boolean hasDlna = false;
            boolean hasChromecast = false;
            Collection<DeviceService> deviceServices = connectedDevice.getServices();
            VolumeControl dlnaControl = null;
            VolumeControl castControl = null;
            for (DeviceService service : deviceServices) {
                if (service instanceof DLNAService) {
                    hasDlna = true;
                    if (service instanceof VolumeControl) {
                        dlnaControl = (VolumeControl) service;
                    }
                } else if (service instanceof AirPlayService) {
                    hasAirplay = true;
                    continue;
                } else if (service instanceof CCLService) {
                    hasChromecast = true;
                    if (service instanceof VolumeControl) {
                        castControl = (VolumeControl) service;
                    }
                }
            }
            if (hasDlna && hasAirplay && dlnaControl != null) {
                volumeControl = dlnaControl;
            } else if ((hasDlna || hasAirplay) && hasChromecast && castControl != null) {
                volumeControl = castControl;
            } else {
                volumeControl = connectedDevice.getCapability(VolumeControl.class);
            }
        }
        return volumeControl;
    }


    /**
     * Converts a 0 to 100 percentage to the SDK's fraction, so 50 becomes 0.5; the value is not
     * clamped.
     */
    public void setVolume(int newVolume, final ResponseListener<Object> listener) {
        final float progress = newVolume / 100f;
        applyVolume(listener, progress);
    }

    /**
     * Success caches the new fraction and notifies consumers before the caller's listener. When
     * not connected or without a volume control no callback is made.
     */
    private void applyVolume(final ResponseListener<Object> listener, final float progress) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    final VolumeControl volumeControl = getVolumeControl();
                    if (volumeControl != null) {
                        volumeControl.setVolume(progress, new ResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object object) {
                                onVolumeChanged(progress);
                                if (listener != null) {
                                    listener.onSuccess(object);
                                }
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                Log.w(LOG_TAG, "Error setting volume", error);
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Reads the device volume, caches it in the volume field and forwards it; silent when not
     * connected or without a volume control.
     */
    public void fetchVolume(final VolumeControl.VolumeListener listener) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    final VolumeControl volumeControl = getVolumeControl();
                    if (volumeControl != null) {
                        volumeControl.getVolume(new VolumeControl.VolumeListener() {
                            @Override
                            public void onSuccess(Float object) {
                                handleVolume(object);
                            }

                            public void handleVolume(Float volume) {
                                CastSessionManager.this.volume = volume;
                                if (listener != null) {
                                    listener.onSuccess(volume);
                                }
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                if (listener != null) {
                                    listener.onError(error);
                                }
                            }
                        });
                    }
                }
            }
        });

    }

    public Context getContext() {
        return context;
    }

    /**
     * Subscribes once per session, because mediaInfoListener stays set until disconnect; devices
     * without the Subscribe capability or without a player get no subscription.
     */
    private void subscribeToMediaInfo() {
        AppLogger.log("subscribeToMediaInfoEvents");
        if (isConnected() && mediaInfoListener == null) {
            if (canSubscribeMediaInfo()) {
                mediaInfoListener = new MediaInfoResponseListener();
                MediaPlayer mediaPlayer = getMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.subscribeMediaInfo(mediaInfoListener);
                } else {
                    onNoMediaPlayer();
                }
            } else {
                onNoMediaPlayer();
            }
        }
    }

    private boolean canSubscribeMediaInfo() {
        boolean canSubscribe = false;
        if (isConnected()) {
            canSubscribe = hasPlayerCapability("MediaPlayer.MediaInfo.Subscribe");
        }
        return canSubscribe;
    }

    /**
     * Picks once and caches. A device with both DLNAService and AirPlayService gets the DLNA
     * player. If it also has a CCLService player, that player replaces it, because the second
     * check is not an else. Otherwise the device's MediaPlayer capability is used. Example: DLNA
     * plus AirPlay plus CCL services gives the CCLService player.
     */
    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null && isConnected()) {
            boolean hasAirplay = false;
            boolean hasDlna = false;
            boolean hasChromecast = false;
            Collection<DeviceService> deviceServices = connectedDevice.getServices();
            MediaPlayer dlnaPlayer = null;
            MediaPlayer castPlayer = null;
            for (DeviceService service : deviceServices) {
                AppLogger.log("Got service " + service.getServiceName());
                if (service instanceof DLNAService) {
                    hasDlna = true;
                    if (service instanceof MediaPlayer) {
                        dlnaPlayer = (MediaPlayer) service;
                        AppLogger.log("dlna player");
                    }
                } else if (service instanceof AirPlayService) {
                    hasAirplay = true;
                    AppLogger.log("airplay player");
                    continue;
                } else if (service instanceof CCLService) {
                    hasChromecast = true;
                    if (service instanceof MediaPlayer) {
                        AppLogger.log("cast player");
                        castPlayer = (MediaPlayer) service;
                    }
                }
            }
            if (hasDlna && hasAirplay && dlnaPlayer != null) {
                mediaPlayer = dlnaPlayer;
            }
            if ((hasDlna || hasAirplay) && hasChromecast && castPlayer != null) {
                mediaPlayer = castPlayer;
            }
            if (mediaPlayer == null) {
                if (isConnected()) {
                    mediaPlayer = connectedDevice.getCapability(MediaPlayer.class);
                }
            }
        }
        AppLogger.log("returning mediaplayer " + mediaPlayer);
        return mediaPlayer;
    }

    private void onNoMediaPlayer() {
    }

    /**
     * Subscribes once per session when the control supports it. Otherwise it falls back to
     * polling, or marks play state unavailable, and requests the state once right away.
     */
    private void subscribePlayState() {
        if (playStateListener == null && isConnected()) {
            MediaControl mediaControl = getMediaControl();
            if (mediaControl != null && canSubscribePlayState()) {
                playStateListener = new PlayStateResponseListener(null);
                mediaControl.subscribePlayState(playStateListener);
            } else {
                markPlayStateUnavailable();
                requestPlayState(null, true);
            }

        }
    }

    /**
     * Without a device this is false; with one it checks the Subscribe capability through
     * hasCapabilityOnControl.
     */
    private boolean canSubscribePlayState() {
        return connectedDevice != null ? hasCapabilityOnControl("MediaControl.PlayState.Subscribe") : false;
    }

    /**
     * Falls back in order: polling first, and only when startPolling reports it is not polling is
     * every state assumed to be Playing.
     */
    private void markPlayStateUnavailable() {
        if (!startPolling()) {
            //Can't poll for or subscribe to the play state, so assume it is always playing
            playStateUnavailable = true;
        }
    }

    /**
     * Cancelling discards scheduled tasks, and setting the field to null makes a running
     * PlayStatePollTask skip its reschedule.
     */
    private void stopPolling() {
        UiUtils.checkUiThread();
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Starts a Timer whose first task runs immediately when state can be read but not subscribed
     * and no timer exists. Returns true when it started one now or one already runs. Returns false
     * when neither reading nor subscribing is possible, or when one of them is possible but no
     * timer exists.
     */
    private boolean startPolling() {
        UiUtils.checkUiThread();
        boolean polling = true;
        boolean hasPlayStateSubscribe = canSubscribePlayState();
        boolean canCheckPlayState = canCheckPlayState();
        if (!hasPlayStateSubscribe && canCheckPlayState && pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.schedule(new PlayStatePollTask(), 0);
        } else if (hasPlayStateSubscribe || canCheckPlayState) {
            if (pollTimer == null) {
                appUtils.logMessage("Odd exception " + pollTimer + " : " + hasPlayStateSubscribe + " : " + canCheckPlayState);
                polling = false;
            }
        } else {
            //Can't poll or subscribe to the play state
            polling = false;
        }
        return polling;
    }

    /**
     * Snapshots the last sample before fetching because a successful fetch overwrites the fields.
     * A device answer above 0 is used as is. A null or 0 answer, or an error, falls back to
     * extrapolating from the last sample, and without a sample the raw answer or the error is
     * passed on.
     */
    public void getPositionSafe(final MediaControl.PositionListener positionListener) {
        UiUtils.checkUiThread();
        final long lastPosition = this.lastPosition;
        final long lastTime = lastPositionTime;
        fetchPosition(new MediaControl.PositionListener() {
            @Override
            public void onSuccess(Long object) {
                handlePosition(object);
            }

            public void handlePosition(Long position) {
                Log.i(LOG_TAG, "Got requested positon " + position);
                if (position != null && position > 0) {
                    positionListener.onSuccess(position);
                } else if (lastPosition >= 0 && lastTime >= 0) {
                    long calculated = calculatePosition(lastPosition, lastTime);
                    if (calculated >= 0) {
                        positionListener.onSuccess(calculated);
                    } else {
                        positionListener.onSuccess(position);
                    }
                } else {
                    positionListener.onSuccess(position);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                long calculated = calculatePosition(lastPosition, lastTime);
                Log.i(LOG_TAG, "Go error, returning calculated " + calculated +
                        " for last pos " + lastPosition + " and last time " + lastTime);
                if (calculated >= 0) {
                    positionListener.onSuccess(calculated);
                } else {
                    positionListener.onError(error);
                }
            }
        });
    }

    /**
     * Prefers the current sample and uses the snapshot only when the fields were reset to -1 in
     * the meantime. Playback is assumed to run at normal speed, so position 120000 sampled 3000 ms
     * ago gives 123000; -1 means no sample exists.
     */
    private long calculatePosition(long lastPositionBeforeCall, long lastPositionTimeBeforeCall) {
        UiUtils.checkUiThread();
        long lastPositionLocal = lastPosition;
        long lastPositionTimeLocal = lastPositionTime;
        if (lastPositionLocal < 0 || lastPositionTimeLocal < 0) {
            lastPositionLocal = lastPositionBeforeCall;
            lastPositionTimeLocal = lastPositionTimeBeforeCall;
        }
        long calculated = -1;
        if (lastPositionLocal >= 0 && lastPositionTimeLocal >= 0) {
            calculated = lastPositionLocal + (System.currentTimeMillis() - lastPositionTimeLocal);
        }
        return calculated;
    }

    /**
     * Wraps an optional listener. The wrapped listener is called first, then consumers, then the
     * mini controller and notification or teardown. lastPlayStatus is updated last, so it still
     * holds the previous status while those steps run.
     */
    private class PlayStateResponseListener implements PlayStateListener {
        private final PlayStateListener listener;

        @Override
        public void onSuccess(PlayStateStatus playState) {
            handleStatus(playState);
        }

        public PlayStateResponseListener(PlayStateListener listener) {
            this.listener = listener;
        }

        public void handleStatus(PlayStateStatus playState) {
            Log.w(LOG_TAG, "onSuccess " + playState);
            if (listener != null) {
                listener.onSuccess(playState);
            }
            notifyConsumersStatus(playState);
            switch (playState) {
                case Unknown:
                case Paused:
                case Buffering:
                case Playing:
                    // Unknown, Paused, Buffering and Playing all keep the playback UI; only
                    // Finished and Idle tear it down.
                    onMediaPlaying(playState);
                    break;
                case Finished:
                case Idle:
                    onPlaybackStopped(playState);
                    break;
                default:
                    break;
            }
            setLastPlayStatus(playState);
        }

        @Override
        public void onError(ServiceCommandError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }
    }


    /**
     * Listener used by seekAndRefresh. A successful seek refreshes the position before consumers
     * are notified; a failed seek is shown to the user as a long toast with the error.
     */
    private class SeekResponseListener implements ResponseListener<Object> {
        public SeekResponseListener() {
        }

        @Override
        public void onSuccess(Object object) {
            CastSessionManager.this.fetchPosition(null);
            UiUtils.checkUiThread();
            for (MediaEventListener consumer : consumers) {
                try {
                    consumer.onSessionStopped();
                } catch (Throwable ex) {
                    Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, ex);
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            Log.w(LOG_TAG, "Unable to seek ", error);
            Toast.makeText(context, context.getString(R.string.unable_to_seek_message_start) + " " + error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Seeks, then reads the position twice more, 1.5 seconds after the call and again 5 seconds
     * after that (6.5 seconds in total), so the stored position follows the device once the seek
     * settles.
     */
    public void seekAndRefresh(int seekTo) {
        seek(seekTo, new SeekResponseListener());
        UiUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchPosition(null);
                UiUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchPosition(null);
                    }
                }, 5000);
            }
        }, 1500);
    }

    public void refreshPosition() {
        fetchPosition(null);
    }

    /**
     * canSeek, canFastForward and canRewind ask the device as a whole with hasAnyCapability and
     * are false when not connected.
     */
    public boolean canSeek() {
        return isConnected() ? connectedDevice.hasAnyCapability("MediaControl.Seek") : false;
    }

    public boolean canFastForward() {
        return isConnected() ? connectedDevice.hasAnyCapability("MediaControl.FastForward") : false;
    }

    public boolean canRewind() {
        return isConnected() ? connectedDevice.hasAnyCapability("MediaControl.Rewind") : false;
    }

    /**
     * Extrapolated position in milliseconds from the last sample, without asking the device; -1
     * when no sample exists.
     */
    public long getCurrentPosition() {
        UiUtils.checkUiThread();
        long lastPositionLocal = lastPosition;
        long lastPositionTimeLocal = lastPositionTime;
        long calculated = -1;
        if (lastPositionLocal >= 0 && lastPositionTimeLocal >= 0) {
            calculated = calculatePosition(lastPositionLocal, lastPositionTimeLocal);
        }
        return calculated;
    }

    /**
     * Sends only on a cast session with a CCLService player; otherwise nothing is sent and the
     * listener is never called.
     */
    public void sendChannelMessage(String message, ResponseListener<Object> listener) {
        AppLogger.log("sendChannelMessage");
        if (isConnected() && isCastDevice()) {
            CCLService mediaPlayer = (CCLService) getMediaPlayer();
            mediaPlayer.sendMessage(message, listener);
        }
    }

    /**
     * Records the device and stores its id for reconnect at the next start. Devices found by
     * isChromecast also get a channel listener for korzEnabled. Then come play-state and
     * media-info subscriptions with consumer notification, a volume subscription, and an analytics
     * event.
     */
    private void onDeviceConnected(final ConnectableDevice connectable) {
        UiUtils.checkUiThread();
        connectedAt = System.currentTimeMillis();
        this.connectedDevice = connectable;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("connectsdkhelper.lastdevice", connectable.getId()).commit();
        boolean alreadyHandled = false;
        if (isChromecast(connectable)) {
            AppLogger.log("deviceIsReady");
            MediaPlayer temp = getMediaPlayer();
            if (temp instanceof CCLService) {
                CCLService mediaPlayer = (CCLService) temp;
                if (mediaPlayer != null) {
                    mediaPlayer.subscribeMessage(new MediaPlayer.MessageReceivedListener() {
                        @Override
                        public void onSuccess(String message) {
                            handleMessage(message);
                        }

                        public void handleMessage(String message) {
                            Log.i(LOG_TAG, "Got message " + message);
                            try {
                                JSONObject object = new JSONObject(message);
                                // A message such as {"korzEnabled": true} changes the flag only
                                // while the current media is an adaptive stream; otherwise the key
                                // is ignored. Unparsable JSON is reported.
                                if (object.has("korzEnabled") && isStreamingMedia()) {
                                    korzEnabled = object.getBoolean("korzEnabled");
                                }
                            } catch (JSONException e) {
                                AppLogger.reportException(new Exception("Unable to parse " + message, e));
                                Log.w(LOG_TAG, e);
                            }
                        }


                        @Override
                        public void onError(ServiceCommandError error) {
                            Log.w(LOG_TAG, "Got message error ", error);
                        }
                    });
                } else {
                    boolean connected = connectable.isConnected();
                    Log.w(LOG_TAG, "MediaPlayer is null for some reason: " + connected);
                    AppLogger.reportException(new Exception("Mediaplayer is null : " + connected));
                    AppLogger.trackEvent("mediaplayernull", String.valueOf(connected), null);
                }
            } else {
                Log.w(LOG_TAG, "MediaPlayer is not cast device for some reason: " + temp);
                AppLogger.reportException(new Exception("Mediaplayer is not cast device " + temp));
                AppLogger.trackEvent("mediaplayernotcc", temp == null ? "null" : temp.getClass().getSimpleName(), null);
            }
        }
        if (!alreadyHandled) {
            setupConnectedDevice(connectable);
        }
        subscribeVolumeIfSupported(connectable);
        // Analytics fall back to the model name when the manufacturer is empty, and to the model
        // number when the model description is empty.
        String manufacturingName = connectedDevice.getManufacturer();
        if (TextUtils.isEmpty(manufacturingName)) {
            manufacturingName = connectedDevice.getModelName();
        }
        String modelName = connectedDevice.getModelDescription();
        if (TextUtils.isEmpty(modelName)) {
            modelName = connectedDevice.getModelNumber();
        }
        AppLogger.trackEvent("connected", manufacturingName, modelName);
    }

    public boolean isStreamingMedia() {
        MediaInfo info = getMediaInfo();
        return isAdaptiveStream(info);
    }

    /**
     * Adaptive means an HLS or DASH MIME type, or a "m3u8" or "mpd" URL extension, compared in
     * lowercase. The extension is only checked when a MIME type exists: "video/mp4" with a .m3u8
     * URL gives true, but a null MIME type gives false whatever the URL.
     */
    public boolean isAdaptiveStream(MediaInfo info) {
        boolean streamType = false;
        if (info != null) {
            String mime = info.getMimeType();
            if (mime != null) {
                mime = mime.toLowerCase().trim();
                String ext = FileUtils.getExtension(info.getUrl());
                if (ext == null) {
                    ext = "";
                } else {
                    ext = ext.toLowerCase().trim();
                }
                if (mime.equals("application/x-mpegurl") || mime.equals("audio/x-mpegurl") ||
                        mime.equals("application/vnd.apple.mpegurl") || mime.equals("video/vnd.mpeg.dash.mpd") ||
                        mime.equals("application/dash+xml") ||
                        "m3u8".equals(ext) || "mpd".equals(ext)) {
                    streamType = true;
                }
            }
        }
        return streamType;
    }

    /**
     * Subscribes only when volume can be read, set and subscribed; each push updates the cache and
     * notifies consumers through onVolumeChanged, and errors are ignored.
     */
    private void subscribeVolumeIfSupported(ConnectableDevice connectable) {
        if (canControlVolume() && canSubscribeVolume(connectable)) {
            getVolumeControl().subscribeVolume(new VolumeControl.VolumeListener() {
                @Override
                public void onSuccess(Float aFloat) {
                    handleVolume(aFloat);
                }

                public void handleVolume(Float volume) {
                    onVolumeChanged(volume);
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
        }

    }


    private boolean canSubscribeVolume(ConnectableDevice connectable) {
        return hasVolumeCapability("VolumeControl.Subscribe");
    }

    /**
     * isChromecast, isFireTv and the other has...Service helpers look up a service by its
     * registered name; a non-null result means the device offers it.
     */
    private boolean isChromecast(ConnectableDevice connectable) {
        return connectable.getServiceByName("Chromecast") != null;
    }

    public boolean isFireTvConnected() {
        return isConnected() ? isFireTv(getConnectedDevice()) : false;
    }

    private boolean isFireTv(ConnectableDevice connectable) {
        return connectable.getServiceByName("FireTV") != null;
    }

    /**
     * Picks the control the same way getMediaPlayer picks the player: the DLNA control for
     * DLNAService plus AirPlayService, replaced by a CCLService control when present; otherwise
     * the device capability. A successful launch may later replace it.
     */
    protected MediaControl getMediaControl() {
        if (mediaControl == null && isConnected()) {
            boolean hasAirplay = false;
            boolean hasDlna = false;
            boolean hasChromecast = false;
            Collection<DeviceService> deviceServices = connectedDevice.getServices();
            MediaControl dlnaControl = null;
            MediaControl castControl = null;
            for (DeviceService service : deviceServices) {
                if (service instanceof DLNAService) {
                    hasDlna = true;
                    if (service instanceof MediaControl) {
                        dlnaControl = (MediaControl) service;
                    }
                } else if (service instanceof AirPlayService) {
                    hasAirplay = true;
                    continue;
                } else if (service instanceof CCLService) {
                    hasChromecast = true;
                    if (service instanceof MediaControl) {
                        castControl = (MediaControl) service;
                    }
                }
            }
            if (hasDlna && hasAirplay && dlnaControl != null) {
                mediaControl = dlnaControl;
            }
            if ((hasDlna || hasAirplay) && hasChromecast && castControl != null) {
                mediaControl = castControl;
            }
            if (mediaControl == null) {
                mediaControl = connectedDevice.getCapability(MediaControl.class);
            }
        }
        return mediaControl;
    }

    /**
     * Clears playStateUnavailable before subscribing, so a fallback chosen in an earlier session
     * does not carry into this one.
     */
    private void setupConnectedDevice(final ConnectableDevice connected) {
        UiUtils.checkUiThread();
        playStateUnavailable = false;
        subscribePlayState();
        subscribeToMediaInfo();
        notifyConsumersConnected(connected);
    }

    /**
     * Refreshes the picker button, then hands each consumer the device and the payload saved when
     * the connect began.
     */
    @UiThread
    private void notifyConsumersConnected(final ConnectableDevice connected) {
        updatePickerButton();
        UiUtils.checkUiThread();
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onDeviceConnectAttempt(connected, pendingPayload);
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, ex);
            }
        }
    }

    /**
     * Ignored while any service of the tracked device still reports connected. Otherwise it clears
     * every per-session cache and subscription marker, so the next connection resolves services
     * and subscribes again, then stops playback UI, notifies consumers and deletes the stored
     * device id so the next start does not auto-reconnect.
     */
    private void onDeviceDisconnected2(final ConnectableDevice disconnectableDevice) {
        Log.w(LOG_TAG, "Device disconnected " + disconnectableDevice);
        if (connectedDevice != null) {
            Collection<DeviceService> services = connectedDevice.getServices();
            for (DeviceService service : services) {
                if (service.isConnected()) {
                    Log.w(LOG_TAG, "One service still connected " + service.getServiceName() + " ignoring disconnect");
                    return;
                }
            }
        }
        UiUtils.checkUiThread();
        // Consumers get Unknown before the fields are cleared, so they can still read the session
        // during the callback.
        notifyConsumersStatus(PlayStateStatus.Unknown);
        stopPolling();
        if (connectedDevice != null) {
        }
        webAppSession = null;
        connectedDevice = null;
        mediaControl = null;
        mediaPlayer = null;
        mediaInfoListener = null;
        playStateListener = null;
        playStateUnavailable = false;
        lastPlayStatus = null;
        updatePickerButton();
        onPlaybackStopped(PlayStateStatus.Finished);
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onDeviceConnected(disconnectableDevice);
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, ex);
            }
        }
        clearLastDevice();
    }

    /**
     * On non-TV builds, a volume key's ACTION_DOWN becomes a remote volume step and returns true
     * so the caller consumes it; ACTION_UP and all keys on TV builds are not consumed.
     */
    public boolean handleKeyEvent(KeyEvent event) {

        boolean stopEvent = false;

        if (!AppConfig.isTv) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isConnected() && canControlVolume()) {
                            stopEvent = true;
                            volumeUp();
                        } else {
                            Log.e(LOG_TAG, "dispatchKeyEvent - volume up");
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (isConnected() && canControlVolume()) {
                            stopEvent = true;
                            volumeDown();
                        } else {
                            Log.e(LOG_TAG, "dispatchKeyEvent - volume up");
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return stopEvent;
    }

    /**
     * Reads the volume, then sets it 0.05 lower with a floor of 0: 0.03 becomes 0. Readings above
     * 1 are ignored, and errors in either step are silent.
     */
    public void volumeDown() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                fetchVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float object) {
                        handleVolume(object);
                    }

                    public void handleVolume(Float currentVolume) {
                        if (currentVolume <= 1) {
                            try {
                                float newVolume = currentVolume - 0.05f;
                                newVolume = Math.max(newVolume, 0f);
                                applyVolume(null, newVolume);
                            } catch (Exception ex) {
                                Log.e(LOG_TAG, "unable to set volume", ex);
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        });
    }

    /**
     * Reads the volume, then sets it 0.05 higher with a ceiling of 1: 0.98 becomes 1.0. Readings
     * above 1 are ignored.
     */
    public void volumeUp() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                fetchVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onSuccess(Float object) {
                        handleVolume(object);
                    }

                    public void handleVolume(Float currentVolume) {
                        if (currentVolume <= 1) {
                            try {
                                float newVolume = currentVolume + 0.05f;
                                newVolume = Math.min(newVolume, 1f);
                                final ResponseListener<Object> listener = new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {

                                    }
                                };
                                applyVolume(listener, newVolume);
                            } catch (Exception ex) {
                                Log.e(LOG_TAG, "unable to set volume", ex);
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {

                    }
                });
            }
        });
    }

    /**
     * Caches the fraction before notifying consumers so they read the new value from getVolume.
     */
    private void onVolumeChanged(float volume) {
        this.volume = volume;
        UiUtils.checkUiThread();
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onSessionEnded();
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of volume change " + consumer, ex);
            }
        }
    }

    public float getVolume() {
        return volume;
    }

    public int getSkipForwardSeconds() {
        return appUtils.getCurrentIndex();
    }

    public int getSkipBackwardSeconds() {
        return appUtils.getTotalCount();
    }

    /**
     * Reconciles media info from the device with what this app launched. It keeps the app's
     * lastPlayedInfo when the device reports the same URL, and takes the device's object for other
     * media. Any usable report then triggers a play-state request and a mini controller refresh.
     */
    private class MediaInfoResponseListener implements MediaPlayer.MediaInfoListener {
        @Override
        public void onSuccess(MediaInfo mediaInfo) {
            handleMediaInfo(mediaInfo);
        }

        public void handleMediaInfo(MediaInfo mediaInfo) {
            // Reports without media info or without a URL are ignored entirely and trigger no
            // state request.
            if (mediaInfo != null && mediaInfo.getUrl() != null) {
                String newInfoUrl = null;
                if (mediaInfo != null) {
                    newInfoUrl = mediaInfo.getUrl();
                }
                String oldInfoUrl = null;
                if (lastPlayedInfo != null) {
                    oldInfoUrl = lastPlayedInfo.getUrl();
                }
                // URLs are compared after appUtils.sanitizeTitle; when it returns null, the raw
                // URL is used for the change test below.
                String cleanedNewUrl = appUtils.sanitizeTitle(newInfoUrl);
                String cleanedOldUrl = appUtils.sanitizeTitle(oldInfoUrl);
                String currentUrl = null;
                if (currentMediaInfo != null) {
                    currentUrl = currentMediaInfo.getUrl();
                }
                String cleanCurrent = appUtils.sanitizeTitle(currentUrl);

                if (cleanedNewUrl != null) {
                    newInfoUrl = cleanedNewUrl;
                }
                if (cleanedOldUrl != null) {
                    oldInfoUrl = cleanedOldUrl;
                }
                // Evaluated as (new URL present and different from the launched one) or no current
                // info. The raw URL then decides: a different URL takes the device's object, and
                // the same URL restores lastPlayedInfo.
                if (newInfoUrl != null && !newInfoUrl.equals(oldInfoUrl) || currentMediaInfo == null) {
                    if (lastPlayedInfo == null || currentMediaInfo == null ||
                            !mediaInfo.getUrl().equals(lastPlayedInfo.getUrl())) {
                        Log.i(LOG_TAG, "First info replace");
                        setMediaInfo(mediaInfo);
                    } else if (lastPlayedInfo != null &&
                            lastPlayedInfo.getUrl().equals(mediaInfo.getUrl())) {
                        Log.i(LOG_TAG, "Second info replace");
                        setMediaInfo(lastPlayedInfo);
                    } else if (currentMediaInfo != null && !mediaInfo.getUrl().equals(currentMediaInfo.getUrl())) {
                        Log.i(LOG_TAG, "Third info replace");
                        setMediaInfo(mediaInfo);
                    }
                } else {
                    // The URLs match here; current info is replaced only when its cleaned URL
                    // disagrees with either cleaned URL, using lastPlayedInfo when the cleaned
                    // launched and reported URLs agree.
                    if (cleanCurrent == null || !cleanCurrent.equals(cleanedNewUrl) ||
                            !cleanCurrent.equals(cleanedOldUrl)) {
                        Log.i(LOG_TAG, "Infos don't match");
                        if (cleanedOldUrl != null && cleanedOldUrl.equals(cleanedNewUrl)) {
                            Log.i(LOG_TAG, "Third fourth replace");
                            setMediaInfo(lastPlayedInfo);
                        } else {
                            Log.i(LOG_TAG, "Third fourth replace");
                            setMediaInfo(mediaInfo);
                        }
                    }
                    Log.i(LOG_TAG, "Ignoring new info");
                }
                // Each media info report also refreshes play state, so the status follows a track
                // change made on the device.
                requestPlayState(null, true);
                refreshMiniController();
            } else {
                Log.w(LOG_TAG, "Media info was null or url was null, ignoring");
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            Log.w(LOG_TAG, "Error getting media info", error);
            if (error instanceof NotSupportedServiceCommandError) {
            }
        }
    }

    /**
     * Forwards SDK device events. Ready and disconnect callbacks run through UiUtils.runNowOrPost,
     * while the pairing callback asserts it is already on the UI thread.
     */
    private class DeviceEventListener implements ConnectableDeviceListener {
        @Override
        public void onDeviceReady(final ConnectableDevice device) {
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    onDeviceConnected(device);
                }
            });
        }

        @Override
        public void onDeviceDisconnected(final ConnectableDevice device) {
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    // Only the object held as connectedDevice may end the session; disconnects
                    // from other discovered devices are logged and ignored.
                    if (isSameDevice(device)) {
                        Log.i(LOG_TAG, "Device disconnected event " + device.getFriendlyName());
                        onDeviceDisconnected2(device);
                    } else {
                        AppLogger.log("Ignoring disconnect because devices aren't the same");
                    }
                }
            });
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                      DeviceService.PairingType pairingType) {
            isSameDevice(device);
            Log.w(LOG_TAG, "Pairing required " + pairingType + " for " + device);
            UiUtils.checkUiThread();
            for (MediaEventListener consumer : consumers) {
                try {
                    consumer.onPairingRequired(device, service, pairingType);
                } catch (Throwable ex) {
                    Log.w(LOG_TAG, "Failure notifying consumer of pairing requirement " + consumer, ex);
                }
            }
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
            Log.w(LOG_TAG, "Capability updated, removed: " + removed);
        }

        /**
         * The connection attempt ends here; refreshing the picker button drops the checkable
         * connecting look set in connectDevice.
         */
        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.w(LOG_TAG, "Connection failed " + device, error);
            updatePickerButton();
        }
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void startPlayingActivity(final Activity activity) {
        startPlayingActivityIfNeeded(activity, null);
    }

    /**
     * Acts only when a non-null status differs from the last one. It then pulls media info once if
     * the player supports MediaInfo.Get, so the title can follow changes on devices without
     * media-info subscription.
     */
    private void setLastPlayStatus(PlayStateStatus playStatus) {
        AppLogger.log("setLastKnownPlayStatus");
        if (playStatus != null && (lastPlayStatus == null || lastPlayStatus != playStatus)) {
            lastPlayStatus = playStatus;
            if (isConnected() && canGetMediaInfo()) {
                MediaPlayer mediaPlayer = getMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.getMediaInfo(new MediaInfoResponseListener());
                }
            }
        }
    }

    private boolean canGetMediaInfo() {
        boolean canSubscribe = false;
        if (isConnected()) {
            canSubscribe = hasPlayerCapability("MediaPlayer.MediaInfo.Get");
        }
        return canSubscribe;
    }

    /**
     * UI-thread only; a value above 0 selects the one-minute poll interval while playing.
     */
    private boolean hasActivityResumed() {
        UiUtils.checkUiThread();
        return activityCount > 0;
    }

    /**
     * Only stops the notification service; the connection and discovery are left as they are.
     */
    public void onDestroy() {
        stopMediaService();
    }

    /**
     * Runs full teardown when the session is no longer connected; with connectedDevice already
     * null, the still-connected service check is skipped.
     */
    public void onDisconnectCheck() {

        if (!isConnected()) {
            onDeviceDisconnected2(connectedDevice);
        }

    }

    /**
     * Shows at most one pairing dialog at a time. FIRST_SCREEN gets a message dialog, PIN_CODE and
     * MIXED get the PIN dialog, and NONE shows nothing. The field is cleared on dismiss so the
     * next request can show again.
     */
    public void handlePairingRequired(final Activity activity, final ConnectableDevice connectableDevice,
                                  final DeviceService.PairingType pairingType) {
        UiUtils.checkUiThread();
        if (pairingDialog == null || !pairingDialog.isShowing()) {
            switch (pairingType) {
                case FIRST_SCREEN:
                    // A dialog will appear informing the user that they should see their screen for pairing
                    pairingDialog = createFirstScreenPairingDialog(activity, connectableDevice);
                    break;
                case PIN_CODE:
                case MIXED:
                    // A dialog will appear with a message and input field for inputing a pairing code
                    pairingDialog = createPinPairingDialog(activity, connectableDevice);
                    break;
                case NONE:
                default:
                    break;
            }

            if (pairingDialog != null) {
                pairingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pairingDialog = null;
                    }
                });
                pairingDialog.show();
            }
        }

    }

    protected Dialog createFirstScreenPairingDialog(Activity activity, ConnectableDevice connectableDevice) {
        PairingDialog pairDialog = new PairingDialog(activity, connectableDevice);
        return pairDialog.createMessageDialog(R.string.simple_pairing_dialog_title,
                R.string.simple_paring_dialog_message);
    }

    protected Dialog createPinPairingDialog(Activity activity, ConnectableDevice connectableDevice) {
        PairingDialog pairDialog = new PairingDialog(activity, connectableDevice);
        return pairDialog.createMessageDialogFromResource(R.string.please_enter_the_pairing_pin_dialog_title);
    }

    /**
     * May be called from SDK callbacks, so the loop is handed to UiUtils.runNowOrPost; a consumer
     * that throws does not stop the others.
     */
    private void notifyConsumersStatus(final PlayStateStatus playState) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                for (MediaEventListener consumer : consumers) {
                    try {
                        consumer.onPlayStateChanged(playState);
                    } catch (Throwable ex) {
                        Log.w(LOG_TAG, "Failure notifying consumer of error " + consumer, ex);
                    }
                }

            }
        });

    }

    public boolean isPausedOrUnknown(MediaControl.PlayStateStatus playStateStatus) {
        return playStateStatus == MediaControl.PlayStateStatus.Paused || playStateStatus == MediaControl.PlayStateStatus.Unknown;
    }

    public boolean isPlaying() {
        return isPlayingState(getPlayStatus());
    }

    public boolean shouldPauseOnRing() {
        return appUtils.isLooping();
    }

    public boolean shouldPauseOnOffhook() {
        return appUtils.isShuffling();
    }

    public boolean isCurrentlyPlaying() {
        PlayStateStatus playStatus = getPlayStatus();
        return isPlayingOrBuffering(playStatus);
    }

    /**
     * True only while connected and the status is Playing or Buffering; Paused does not count,
     * unlike isPlayingState.
     */
    public boolean isPlayingOrBuffering(PlayStateStatus playStatus) {
        return isConnected() &&
                playStatus != null &&
                (playStatus.equals(PlayStateStatus.Playing) ||
                        playStatus.equals(PlayStateStatus.Buffering));
    }

    public CastPlayerListener getAppUtils() {
        return appUtils;
    }

    /**
     * Removes subtitles from a playing session that supports them. A CCLService player gets a
     * removeSubtitles message. Other players are paused and relaunched at the extrapolated
     * position with subtitle-free info, with a retry count of 0.
     */
    public void reloadMedia() {
        if (isConnected() && isPlaying()) {
            if (canShowSubtitles()) {
                MediaInfo info = getMediaInfo();
                if (info != null) {
                    if (!canSetSubtitlesOnTheFly()) {
                        playbackHelper.pause();
                    }
                    info.setSubtitleInfo(null);
                    long currentPosition = getCurrentPosition();
                    long duration = getDurationMs();
                    if (!canSetSubtitlesOnTheFly()) {
                        playMedia(info, currentPosition, duration, 0);
                    } else {
                        removeSubtitles();
                    }
                }
            }
        }
    }

    /**
     * A conversion failure is reported and the original path kept. The path, possibly converted,
     * is then served through a generated SubtitleServlet URL and applied like a remote subtitle.
     */
    public void setSubtitleFile(Context context, String language, String path) {
        try {
            path = SubtitleManager.getInstance().convertSubtitleIfNeeded(new File(path), context);
        } catch (final Throwable ex) {
            Log.w(LOG_TAG, ex);
            AppLogger.reportException(new Exception("Error with subtitle " + path, ex));
        }
        String subURL = SubtitleServlet.buildGeneratedSubtitleUrl(path,
                SubtitleServlet.getSubtitleExtension(path, this));
        setSubtitleUrl(context, language, subURL);
    }

    /**
     * Acts only while connected, playing and able to show subtitles. A CCLService player gets the
     * URL over the message channel; other players are paused and relaunched at the extrapolated
     * position with the subtitle attached. The subtitle style is applied in both cases.
     */
    public void setSubtitleUrl(Context context, String language, String subURL) {
        if (isConnected() && isPlaying()) {
            if (canShowSubtitles()) {
                MediaInfo info = getMediaInfo();
                if (info != null) {
                    if (!canSetSubtitlesOnTheFly()) {
                        playbackHelper.pause();
                    }
                    info = setSubtitle(context, info, subURL, language);
                    long currentPosition = getCurrentPosition();
                    if (!canSetSubtitlesOnTheFly()) {
                        playMedia(info, currentPosition, getDurationMs(), 0);
                    } else {
                        sendSubtitleUrl(subURL);
                    }
                    SubtitleManager.getInstance().applySubtitleStyle(this.context);
                }
            }
        }
    }

    /**
     * True only when the resolved player is a CCLService, the one kind that takes subtitle changes
     * as channel messages without a relaunch.
     */
    public boolean canSetSubtitlesOnTheFly() {
        AppLogger.log("canSetSubtitlesOnTheFly");
        return getMediaPlayer() instanceof CCLService;
    }

    /**
     * Sends {"removeSubtitles": true} over the channel; errors are reported, not thrown.
     */
    private void removeSubtitles() {

        JSONObject message = new JSONObject();
        try {
            message.put("removeSubtitles", true);
            sendChannelMessage(message.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(LOG_TAG, "Error removing subtitle ", error);
                    AppLogger.reportException(new Exception("Error removing subtitle ", error));
                }
            });
        } catch (JSONException e) {
            Log.w(LOG_TAG, "unexpected error removing subtitle", e);
            AppLogger.reportException(e);
        }
    }

    public void changeSubtitleTiming(Context context, long timing) {
        AppLogger.log("Changing timing " + timing);
        if (isCastDevice()) {
            sendSubtitleTiming(timing);
        } else {
            MediaInfo info = getMediaInfo();
            SubtitleInfo subtitleInfo = info.getSubtitleInfo();
            if (subtitleInfo != null && subtitleInfo.getUrl() != null) {
                String subURL = subtitleInfo.getUrl();
                String language = subtitleInfo.getLanguage();
                Uri temp = Uri.parse(subURL);
                Uri.Builder builder = new Uri.Builder();
                builder.scheme(temp.getScheme()).encodedAuthority(temp.getAuthority()).
                        path(temp.getPath());
                for (String key : temp.getQueryParameterNames()) {
                    if (!key.equals("t")) {
                        List<String> params = temp.getQueryParameters(key);
                        for (String p : params) {
                            builder.appendQueryParameter(key, p);
                        }
                    }
                }
                builder.appendQueryParameter("t", String.valueOf(timing));
                //Used to bypass cache to get latest time
                builder.appendQueryParameter("millis", String.valueOf(System.currentTimeMillis()));
                String url = builder.build().toString();
                setSubtitleUrl(context, language, url);
            } else {
                AppLogger.reportException(new Exception("Attempting to set timing on media info " +
                        "without subtitle info for device " + connectedDevice + " : " + subtitleInfo));
            }

        }
    }

    /**
     * Sends {"subtitleTiming": timing} over the channel, then reapplies the subtitle style even if
     * building the JSON failed.
     */
    private void sendSubtitleTiming(final long timing) {
        AppLogger.log("Starting subtitles timing " + timing);
        JSONObject message = new JSONObject();
        try {
            message.put("subtitleTiming", timing);
            sendChannelMessage(message.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    AppLogger.log("Timing message sent " + timing);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    AppLogger.log("Timing message failed " + timing);
                    Log.w(LOG_TAG, "Error setting subtitle timing ", error);
                    AppLogger.reportException(new Exception("Error setting subtitle timing " + timing, error));
                }
            });
        } catch (JSONException e) {
            AppLogger.log("Timing message json exception " + timing);
            Log.w(LOG_TAG, "unexpected error subtitle timing", e);
            AppLogger.reportException(e);
        }
        SubtitleManager.getInstance().applySubtitleStyle(context);
    }

    /**
     * Sends {"subtitleURL": subURL} over the channel, then reapplies the subtitle style.
     */
    private void sendSubtitleUrl(final String subURL) {
        JSONObject message = new JSONObject();
        try {
            message.put("subtitleURL", subURL);
            sendChannelMessage(message.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {

                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(LOG_TAG, "Error setting subtitle ", error);
                    AppLogger.reportException(new Exception("Error setting subtitle " + subURL, error));
                }
            });
        } catch (JSONException e) {
            Log.w(LOG_TAG, "unexpected error adding subtitle", e);
            AppLogger.reportException(e);
        }
        SubtitleManager.getInstance().applySubtitleStyle(context);
    }

    /**
     * Changes and returns the same MediaInfo. A non-empty path turns the don't-use-subtitles
     * preference off. The language doubles as label, and the MIME type is text/vtt when WebVTT is
     * supported, else text/srt.
     */
    public MediaInfo setSubtitle(Context context, MediaInfo info, String subtitlePath,
                                    String language) {
        if (!TextUtils.isEmpty(subtitlePath)) {
            CastPreferences.setDontUseSubtitles(context, false);
        }
        SubtitleInfo.Builder subtitleBuilder = new SubtitleInfo.Builder(subtitlePath);
        subtitleBuilder.setLabel(language);
        subtitleBuilder.setLanguage(language);
        String extension = supportsWebVtt() ? "vtt" : "srt";
        subtitleBuilder.setMimeType("text/" + extension);
        info.setSubtitleInfo(subtitleBuilder.build());
        return info;
    }


    public boolean canShowSubtitles() {
        UiUtils.checkUiThread();
        return supportsSrt() || supportsWebVtt();
    }


    public boolean supportsWebVtt() {
        return isConnected() ? hasPlayerCapability("MediaPlayer.Subtitle.WebVTT") : false;
    }


    /**
     * SRT counts as supported with the explicit capability, or on a DLNA device that is neither a
     * webOS TV nor a cast device.
     */
    public boolean supportsSrt() {
        return isConnected() ? (hasPlayerCapability("MediaPlayer.Subtitle.SRT") ||
                (isDlna() && !isWebOsTv() && !isCastDevice())) : false;
    }

    public boolean isSrtOnDlna() {
        return isConnected() && isDlna() ? hasPlayerCapability("MediaPlayer.Subtitle.SRT") : false;
    }

    public boolean isWebOsTv() {
        return isConnected() ? hasWebOsService(connectedDevice) : false;
    }

    private boolean hasWebOsService(ConnectableDevice connectable) {
        return connectable.getServiceByName("webOS TV") != null;
    }

    public boolean isDlna() {
        return isConnected() ? hasDlnaService(connectedDevice) : false;
    }

    private boolean hasDlnaService(ConnectableDevice connectable) {
        return connectable.getServiceByName("DLNA") != null;
    }

    public boolean isCastSession() {
        return isConnected() ? isCastDevice() : false;
    }

    /**
     * Decided by the resolved player's type when one exists, otherwise by the cast service name
     * lookup.
     */
    @UiThread
    public boolean isCastDevice() {
        AppLogger.log("isCastDevice");
        boolean result;
        if (getMediaPlayer() != null) {
            result = getMediaPlayer() instanceof CCLService;
        } else {
            result = isConnected() ? isChromecast(connectedDevice) : false;
        }
        return result;
    }

    public boolean isAirPlay() {
        return isConnected() ? hasAirPlayService(connectedDevice) : false;
    }

    private boolean hasAirPlayService(ConnectableDevice connectableDevice) {
        return connectableDevice.getServiceByName("AirPlay") != null;
    }

    /**
     * Applied only in a cast session whose player is a CCLService; other sessions ignore the
     * style.
     */
    public void applyTextTrackStyle(int bg, int fg, float scale, boolean bold,
                                    int windowStyle, int fontFamily, int edgeStyle, int edgeColor) {
        AppLogger.log("setStyleOnSubtitles");
        if (isConnected()) {
            if (isCastSession()) {
                MediaPlayer mediaPlayer = getMediaPlayer();
                if (mediaPlayer instanceof CCLService) {
                    CCLService player = (CCLService) mediaPlayer;
                    player.applyTextTrackStyle(bg, fg, scale, bold, windowStyle, fontFamily, edgeStyle, edgeColor);
                }
            }
        }
    }

    public String getDeviceName() {
        return isConnected() && connectedDevice != null ? connectedDevice.getFriendlyName() : null;
    }

    public void setVolumeMax() {
        setVolume(100, null);
    }

    public void setVolumeMin() {
        setVolume(0, null);
    }

    public void notifyUserStopped() {
        UiUtils.checkUiThread();
        for (MediaEventListener consumer : consumers) {
            try {
                consumer.onPlaybackFinished();
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Failure notifying consumer of user stopping playback " + consumer, ex);
            }
        }
    }

    /**
     * The first service that maps to a DeviceType decides, even if a later service would accept
     * the extension; true when there is no device or no service maps.
     */
    public boolean canPlayFileExtension(String fileExtension) {
        if (connectedDevice != null) {
            Collection<DeviceService> services = connectedDevice.getServices();
            for (DeviceService serv : services) {
                DeviceType type = DeviceType.fromServiceClass(serv.getClass());
                if (type != null) {
                    return type.supportsExtension(fileExtension);
                }
            }
        }
        return true;
    }

    public boolean canSeekOrStart() {
        return canSeek() || canPlayFromStart();
    }

    /**
     * True when any service of the connected device asks to keep a wake lock; false when not
     * connected.
     */
    private boolean hasWakeLockService() {
        if (isConnected()) {
            ConnectableDevice cDevice = getConnectedDevice();
            if (cDevice != null) {
                Collection<DeviceService> services = cDevice.getServices();
                for (DeviceService serv : services) {
                    if (serv.isKeepWakeLock()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares object identity, not device ids, so a different object for the same device does not
     * match.
     */
    private boolean isSameDevice(ConnectableDevice disconnectableDevice) {
        boolean sameDevice = false;
        if (connectedDevice != null) {
            if (disconnectableDevice == connectedDevice) {
                sameDevice = true;
            }
            AppLogger.log("Device " + disconnectableDevice.getFriendlyName() +
                    " is the same as " + connectedDevice.getFriendlyName() + " :" + sameDevice);
        }
        return sameDevice;
    }


    /**
     * Only replaces currentMediaInfo; lastPlayedInfo is left unchanged and is logged only for
     * comparison.
     */
    public void setMediaInfo(MediaInfo mediaInfo) {
        if (debugLogging) {
            if (mediaInfo != null) {
                Log.i(LOG_TAG, "info " + mediaInfo.getUrl());
            }
            if (lastPlayedInfo != null) {
                Log.i(LOG_TAG, "info from play " + lastPlayedInfo.getUrl());
            }
            Log.i(LOG_TAG, "Replacing " + lastPlayedInfo + " with " + mediaInfo);
        }
        Log.i(LOG_TAG, "setting media info " + mediaInfo);
        currentMediaInfo = mediaInfo;
    }


    public int getMaxVolumeLevel() {
        return appUtils.getVolume();
    }

    /**
     * True when any of the four listed conditions holds.
     */
    public boolean needsKeepAlive() {
        return appUtils.isMuted() || appUtils.hasNext() || hasWakeLockService()
                || isKorzEnabled();
    }

    /**
     * Returns true when it removed the notification because nothing is connected or nothing is
     * playing, and false when playback is active and the notification was left in place.
     */
    protected boolean stopNotificationIfIdle(Context context) {
        boolean same = true;
        if (!isConnected()) {
            MediaNotificationService.forceRemoveNotification(context);
        } else {
            if (!isPlaying()) {
                MediaNotificationService.forceRemoveNotification(context);
            } else {
                same = false;
            }
        }
        return same;
    }

    /**
     * Opaque value carried from the picker through connectDevice to consumers in
     * onDeviceConnectAttempt; this class never reads it.
     */
    public static abstract class PlaybackPayload {

    }
}
