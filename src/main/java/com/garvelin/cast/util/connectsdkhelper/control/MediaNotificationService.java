/*
 * Keeps an Android foreground service alive while a cast session plays, mirroring the session's
 * state into an ongoing notification with a small and a big custom layout, into a media session on
 * Lollipop and later or a RemoteControlClient before it, and into wake and Wi-Fi locks. Events
 * from CastSessionManager arrive through NotificationMediaEventListener and are funnelled onto the
 * UI thread into createNotificationAfterCheck. That method either tears everything down and stops
 * the service, or rebuilds the notification, takes the locks and starts a periodic status check.
 * Artwork for the notification and for the lock screen is fetched with Glide and cached in
 * ArtworkHolder objects tagged with the media URL they belong to, and a finished load triggers
 * another rebuild. A static instance lets the static helpers reach the running service, and the
 * notification id 74219 is shared by posting, going foreground and cancelling.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.AppConfig;
import com.garvelin.android.utils.BitmapUtils;
import com.garvelin.android.utils.NetworkUtils;
import com.garvelin.android.utils.ThreadPools;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.Watchdog;
import com.garvelin.android.utils.hls.HlsServlet;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaNotificationService extends Service {
    /**
     * Shared by every instance of the service, with no core threads, at most ten threads and a 30
     * second keep-alive. It is used only to build media session metadata off the UI thread,
     * because that work can allocate screen-sized bitmaps.
     */
    private static final ThreadPoolExecutor executor = ThreadPools.createExecutor(0, 10, 30L, TimeUnit.SECONDS, "MediaNotificationService");
    private static final String TAG = MediaNotificationService.class.getName();
    /**
     * Set at the end of onCreate and cleared first thing in onDestroy, so the static helpers see
     * null once teardown has begun. It is volatile because it is read from runnables that may run
     * on a different thread.
     */
    private static volatile MediaNotificationService instance = null;
    /**
     * Every play-state query, media lookup, volume command and transport command in this service
     * goes through this one manager.
     */
    private CastSessionManager castManager = CastSessionManager.getInstance(getCastApplication());
    private PhoneStateReceiver phoneStateReceiver;
    private MediaSessionCompat mediaSession;
    /**
     * Non-null while this service has posted and gone foreground with a notification under id
     * 74219, whether the temporary one or the full one. cancelNotification resets it, and
     * isNotificationActive and the skip check in createNotificationAfterCheck read it.
     */
    private Notification notification = null;
    private AudioManager audioManager = null;
    private ComponentName mediaButtonComponent;
    private RemoteControlClient remoteControlClient;
    /**
     * The status passed on the previous call to createNotificationAfterCheck. It is overwritten
     * before that method decides anything, so logIdleState and the doze flag always see the newest
     * status.
     */
    private MediaControl.PlayStateStatus lastPlayState = null;
    private BroadcastReceiver deviceIdleReceiver;
    /**
     * Artwork for the custom layouts, tagged with the media URL it was loaded for rather than the
     * image URL. It is reused only while that media URL is still current.
     */
    private ArtworkHolder notificationBitmap = null;
    /**
     * Artwork for the media session or RemoteControlClient metadata, tagged the same way. It is
     * written on the UI thread and read from the metadata executor.
     */
    private ArtworkHolder lockScreenBitmap = null;
    private VolumeProviderCompat volumeProvider = null;
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private NetworkUtils.NetworkChangeListener networkStateListener;
    /**
     * The media URL the notification was last built for. It is cleared on teardown so the next
     * playing status always rebuilds.
     */
    private String lastUrl = null;
    private boolean verboseLogging = AppConfig.isDebug();
    /**
     * The last volume sent to the device, on a 0 to 100 scale that equals the provider step times
     * four. It starts at -1, so the first change is always sent, and it suppresses repeated sends
     * of the same value.
     */
    private volatile int lastVolume = -1;
    /**
     * True once the volume provider has been attached to the current media session.
     * cancelMediaSession resets it so that a new session gets the provider attached again.
     */
    private boolean volumeProviderActive = false;
    /**
     * Recomputed on every full rebuild. logIdleState reads it to decide whether a doze episode is
     * recorded in preferences.
     */
    private boolean dozeAffected = false;
    private final NotificationMediaEventListener mediaEventListener = new NotificationMediaEventListener();
    /**
     * True while the periodic status loop is running, so a rebuild does not start a second loop on
     * top of it.
     */
    private boolean statusCheckScheduled = false;
    /**
     * The position snapshot taken by the last updateRemoteViews, or -1 after teardown.
     * forceNewNotificationIfNeeded compares against it to notice the first positive position.
     */
    private long lastPosition = -1;
    /**
     * Kept as a single instance so removeCallbacks can cancel the pending check before a new one
     * is posted.
     */
    private final Runnable statusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkPlayStatus();
        }
    };

    /**
     * Cancels the notification id through any context without touching service fields. It also
     * runs as the last step of cancelNotification, so a notification still showing after
     * stopForeground is removed.
     */
    protected static void forceRemoveNotification(Context c) {
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(74219);
        AppLogger.log("Forcing removal of notification if possible");
    }

    /**
     * Rebuilds the notification of the running service, if any, with an unknown play state.
     */
    public static void refreshNotificationState() {
        // The instance is read inside the runnable, so a service destroyed before it runs is
        // skipped. Passing Unknown makes the status differ from the stored one, so the same-status
        // shortcut cannot suppress the rebuild. Whether that rebuild shows or tears down the
        // notification depends on isPlayingState for Unknown.
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                MediaNotificationService s = instance;
                if (s != null) {
                    s.createNotificationAfterCheck(MediaControl.PlayStateStatus.Unknown, false);
                }
            }
        });
    }

    /**
     * @return true if a notification is active
     */
    public static boolean isNotificationActive() {
        // Must be called on the UI thread, where the notification field is written; the field
        // itself is not volatile.
        UiUtils.checkUiThread();
        MediaNotificationService s = instance;
        return s != null && s.notification != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        UiUtils.checkUiThread();
        AppLogger.log("oncreate service");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The listener is registered before the instance is published. Events may therefore reach
        // this service before static callers can see it.
        castManager.addConsumer(mediaEventListener);

        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        UiUtils.checkUiThread();
        Log.i(TAG, "onDestroy media service.");
        // The instance is cleared before teardown, so refreshNotificationState cannot rebuild a
        // notification that is being removed.
        instance = null;
        castManager.removeConsumer(mediaEventListener);
        // Drops any pending two-minute status check, which would otherwise run against a destroyed
        // service.
        UiUtils.getMainHandler().removeCallbacks(statusCheckRunnable);
        cancelWakeLocks();
        unregisterPhoneStateReceiver();
        // cancelNotification itself calls stopSelf and stopForeground, so the stopSelf that
        // follows repeats a request the service has already made.
        cancelNotification();
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.log("onStartCommand media service");
        // Builds from the manager's current status. START_STICKY asks the system to recreate the
        // service after it is killed; the intent may then be null, which is fine because it is
        // ignored here.
        createNotificationAfterCheck(castManager.getPlayStatus(), false);
        return START_STICKY;
    }

    /**
     * Fills one layout. Seek buttons appear only if the device can seek, a position above zero is
     * known and the URL was not produced by HlsServlet. The big layout also toggles fast-forward,
     * rewind and their spacers, while the small one has only the back button. It records
     * lastPosition as a side effect and runs once for each layout.
     */
    private void updateRemoteViews(PendingIntent posplayPendingIntent, PendingIntent quitPendingIntent,
                                   PendingIntent pendingIntent, RemoteViews remoteView, String title,
                                   MediaControl.PlayStateStatus playStateStatus, boolean big) {
        remoteView.setOnClickPendingIntent(R.id.playingNotificationPlayButton,
                posplayPendingIntent);
        remoteView.setOnClickPendingIntent(R.id.playingNotificationLayout, pendingIntent);
        remoteView.setOnClickPendingIntent(R.id.playingNotificationDismiss,
                quitPendingIntent);
        // This snapshot is what forceNewNotificationIfNeeded compares against. Taking it here
        // means later position updates stop forcing rebuilds once a positive value has been shown.
        lastPosition = castManager.getLastPosition();
        MediaInfo mediaInfo = castManager.getMediaInfo();
        String url = null;
        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
        }
        if (big) {
            // For example, with seeking supported but a position of 0, the seek buttons and
            // spacers stay hidden. When a later update reports 5000, the forced rebuild shows
            // them.
            if (castManager.canSeek() && lastPosition > 0 && !HlsServlet.isGeneratedUrl(url)) {
                remoteView.setViewVisibility(R.id.playingNotificationBkwButton, View.VISIBLE);
                remoteView.setViewVisibility(R.id.jump_back_space, View.VISIBLE);
                remoteView.setViewVisibility(R.id.playingNotificationFwdButton, View.VISIBLE);
                remoteView.setViewVisibility(R.id.jump_forward_space, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.playingNotificationBkwButton, View.GONE);
                remoteView.setViewVisibility(R.id.jump_back_space, View.GONE);
                remoteView.setViewVisibility(R.id.playingNotificationFwdButton, View.GONE);
                remoteView.setViewVisibility(R.id.jump_forward_space, View.GONE);
            }
            if (castManager.canFastForward()) {
                remoteView.setViewVisibility(R.id.playingNotificationFastFwdButton, View.VISIBLE);
                remoteView.setViewVisibility(R.id.fast_forward_space, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.playingNotificationFastFwdButton, View.GONE);
                remoteView.setViewVisibility(R.id.fast_forward_space, View.GONE);
            }
            if (castManager.canRewind()) {
                remoteView.setViewVisibility(R.id.playingNotificationRewindButton, View.VISIBLE);
                remoteView.setViewVisibility(R.id.rewind_space, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.playingNotificationRewindButton, View.GONE);
                remoteView.setViewVisibility(R.id.rewind_space, View.GONE);
            }
        } else {
            if (castManager.canSeek() && lastPosition > 0 && !HlsServlet.isGeneratedUrl(url)) {
                remoteView.setViewVisibility(R.id.playingNotificationBkwButton, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.playingNotificationBkwButton, View.GONE);
            }
        }

        // With no cached artwork, the default drawable is shown and a load starts; a successful
        // load triggers another rebuild that takes the other branch.
        if (notificationBitmap == null) {
            setDefaultImage(remoteView, big);
            loadImageForNotification();
        } else {
            boolean isCurrentBitmap = isCurrentBitmap();
            if (isCurrentBitmap) {
                Bitmap b = notificationBitmap.getBitmap();
                setNotificationImage(remoteView, b);
            } else {
                // Artwork from earlier media is dropped here, so no later build shows it while the
                // new image loads.
                notificationBitmap = null;
                setDefaultImage(remoteView, big);
                loadImageForNotification();
            }
        }

        // Paused and unknown statuses both show the play icon; every other status shows pause.
        remoteView.setImageViewResource(R.id.playingNotificationPlayButton,
                castManager.isPausedOrUnknown(playStateStatus) ? R.drawable.ic_play_arrow_black_24px :
                        R.drawable.ic_pause_black_24px);

        remoteView.setTextViewText(R.id.playingNotificationTitle, title);
    }

    /**
     * True only if the current media URL is non-null, equals the URL the holder was tagged with,
     * and the holder still has a bitmap.
     */
    private boolean isCurrentBitmap() {
        MediaInfo mediaInfo = castManager.getMediaInfo();
        String url = null;
        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
        }

        boolean urlAndBitmapMatch = url != null && notificationBitmap != null && url.equals(notificationBitmap.getUrl());

        boolean isCurrentBitmap = urlAndBitmapMatch && notificationBitmap.getBitmap() != null;
        return isCurrentBitmap;
    }

    private void loadImageForNotification() {
        final MediaInfo mediaInfo = castManager.getMediaInfo();
        if (mediaInfo != null) {
            List<ImageInfo> images = mediaInfo.getImages();
            if (images != null && !images.isEmpty()) {
                // Loading starts from the last image and falls back toward the first. With three
                // images it tries index 2, then 1, then 0, and stops at -1.
                final int index = images.size() - 1;
                loadNotificationImage(mediaInfo, images, index);
            }
        }
    }

    /**
     * Loads one image and, on failure, recurses with the previous index. A negative index ends the
     * chain, and so does an empty URL at the current index, without trying lower ones.
     */
    private void loadNotificationImage(final MediaInfo mParam, final List<ImageInfo> imagesParam, final int indexParam) {
        if (verboseLogging) {
            Log.i(TAG, "loadImageForNotificationThumbnail " + indexParam);
        }
        if (indexParam >= 0) {
            if (verboseLogging) {
                Log.i(TAG, "loadImageForNotificationThumbnail after check index");
            }
            final String url = imagesParam.get(indexParam).getUrl();
            if (!TextUtils.isEmpty(url)) {
                Glide.with(getApplication())
                        .load(PlaybackUtils.createThumbnailUrl(url, false))
                        .asBitmap()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // A bitmap that BitmapUtils reports as invalid is handled like a
                                // failed load, so the previous image in the list is tried.
                                if (BitmapUtils.isInvalid(resource)) {
                                    onLoadFailed((Exception) null, null);
                                } else {
                                    // The target is a square of the notification image dimension.
                                    // Images that already fit inside it are copied, and larger
                                    // ones are scaled down to it.
                                    int imageWidthHeight = getResources().getDimensionPixelSize(R.dimen.notification_image_width_height);
                                    Bitmap bitmap;
                                    if (resource.getWidth() <= imageWidthHeight && resource.getHeight() <= imageWidthHeight) {
                                        bitmap = BitmapUtils.copyBitmap(resource);
                                    } else {
                                        bitmap = BitmapUtils.scaleBitmap(imageWidthHeight, resource, true);
                                    }

                                    if (verboseLogging) {
                                        Log.i(TAG, "Copy notif " + BitmapUtils.getByteCount(bitmap) + " from " + url);
                                    }
                                    final Bitmap myBitmap = bitmap;
                                    // If the copied or scaled bitmap is invalid, nothing is cached
                                    // and no fallback runs, so the default image stays.
                                    if (!BitmapUtils.isInvalid(bitmap)) {
                                        // The holder is tagged with the media URL, not the image
                                        // URL, to match the comparison in isCurrentBitmap.
                                        notificationBitmap = new ArtworkHolder(myBitmap, mParam.getUrl());
                                        // forNewBitmap is true so the unchanged-status shortcut
                                        // cannot skip the rebuild that shows the new artwork.
                                        createNotificationAsync(castManager.getPlayStatus(), true);
                                    }
                                }
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                if (verboseLogging) {
                                    Log.w(TAG, "Failed to load index " + indexParam + " image " + url, e);
                                }
                                // fall back to the previous image in the list
                                loadNotificationImage(mParam, imagesParam, indexParam - 1);
                            }
                        });
            }
        }
    }

    /**
     * The drawable is picked to match the layout: large for the big view, small for the compact
     * one.
     */
    private void setDefaultImage(RemoteViews remoteView, boolean big) {
        remoteView.setImageViewResource(R.id.playingNotificationImage,
                big ? R.drawable.notification_thumbnail_large : R.drawable.notification_thumbnail_small);
    }

    private void setNotificationImage(RemoteViews remoteView, Bitmap bm) {
        remoteView.setImageViewBitmap(R.id.playingNotificationImage, bm);
    }

    /**
     * Tears down the media session on Lollipop and later, or the remote control before it. It then
     * makes sure startForeground has been called at least once before stopping foreground and
     * stopping the service. Afterwards the notification field is null.
     */
    protected void cancelNotification() {
        AppLogger.log("Canceling notification " + castManager.getLastStartTime());
        if (AppConfig.isLollipopOrLater) {
            cancelMediaSession();
        } else {
            releaseRemoteControl();
        }

        boolean hasNotification = notification != null;
        // On Android 8 and later, a service started for the foreground must call startForeground
        // before it stops. A blank placeholder covers the case where no real notification was ever
        // posted.
        if (!hasNotification && AppConfig.isOreoOrLater) {
            AppLogger.log("Creating fake notification " + castManager.getLastStartTime());
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "wvc_casting_notification")
                            .setContentTitle("")
                            .setSmallIcon(R.drawable.ic_stat_notification_icon)
                            .setContentText("");
            Notification no = mBuilder.build();

            // The placeholder uses its own id rather than 74219; the stopForeground(true) call
            // below removes it again.
            startForeground(-1, no);
        }
        if (hasNotification) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(74219);
            notification = null;
        }

        AppLogger.log("Notification canceled, going to call stop foreground and stop self " + castManager.getLastStartTime());
        // Passing true removes the foreground notification as well as leaving foreground state.
        stopForeground(true);
        AppLogger.log("Stopped foreground " + castManager.getLastStartTime());
        stopSelf();
        MediaNotificationService.forceRemoveNotification(getApplicationContext());
    }

    /**
     * Publishes STOPPED before deactivating so controllers see playback end. A session that exists
     * but is inactive is released without being stopped.
     */
    @TargetApi(21)
    private void cancelMediaSession() {
        try {
            if (mediaSession != null) {
                if (mediaSession.isActive()) {
                    final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
                    builder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
                    mediaSession.setPlaybackState(builder.build());
                    mediaSession.setActive(false);
                }
                mediaSession.release();

                // Only the session is dropped here; the volume provider object is kept and
                // reattached to the next session, because the flag is reset.
                mediaSession = null;
                Log.i(TAG, "Canceling volume provider");
                volumeProviderActive = false;
                Log.i(TAG, "Canceled media session");
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
            AppLogger.reportException(e);
        }
    }

    /**
     * Builds a broadcast to PlayingBroadcastReceiver carrying the action. Each action is given its
     * own request code, and flag 0 reuses an existing matching PendingIntent unchanged.
     */
    private PendingIntent createActionIntent(int pendingRequestCode, String action) {
        Intent intent = new Intent(getApplicationContext(), PlayingBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(getApplicationContext(), pendingRequestCode, intent, 0);
    }

    protected void createNotification(MediaControl.PlayStateStatus playStateStatus) {
        if (verboseLogging) {
            Log.i(TAG, "createNotification " + castManager.getLastStartTime());
        }
        AppLogger.log("createNotification method start");
        // A disconnected session never gets a notification; cancelling here also stops the
        // service.
        if (!castManager.isConnected()) {
            if (verboseLogging) {
                Log.i(TAG, "createNotification cancelNotification");
            }
            AppLogger.log("not connected, canceling");
            cancelNotification();
        } else {
            PendingIntent posplayPendingIntent = createActionIntent(23234, "com.garvelin.cast.playtoggle");
            PendingIntent quitPendingIntent = createActionIntent(23554, "com.garvelin.cast.stop");
            PendingIntent forwardPendingIntent = createActionIntent(98743, "com.garvelin.cast.forward");
            PendingIntent backwardPendingIntent = createActionIntent(69323, "com.garvelin.cast.back");
            PendingIntent rewindPendingIntent = createActionIntent(27931, "com.garvelin.cast.rewind");
            PendingIntent ffPendingIntent = createActionIntent(13552, "com.garvelin.cast.fastforward");

            // Any failure while setting up the media session is only reported, so the visible
            // notification is still built below.
            try {
                if (AppConfig.isLollipopOrLater) {
                    setupMediaSession(playStateStatus, 0);
                } else {
                    setupRemoteControl2(playStateStatus);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Error creating media session", e);
                AppLogger.reportException(e);
            }

            createCustomNotification(posplayPendingIntent, quitPendingIntent, forwardPendingIntent, backwardPendingIntent, ffPendingIntent, rewindPendingIntent, playStateStatus);
        }
    }

    /**
     * Creates the session once on the calling thread and builds the metadata on the executor. It
     * then posts back to the UI thread to publish playback state, activate the session and request
     * volume control. indexParam selects which image to try for lock-screen art and is advanced by
     * loadLockScreenImage after a failed load.
     */
    @TargetApi(21)
    private void setupMediaSession(final MediaControl.PlayStateStatus playStateStatus, final int indexParam) {
        final MediaInfo mediaInfo = castManager.getMediaInfo();
        final String title = castManager.getTitle();

        if (mediaSession == null) {
            Log.i(TAG, "Creating media session");
            mediaSession = new MediaSessionCompat(this, TAG);

            mediaSession.setCallback(new MediaSessionCallback());
        }

        final boolean canControlVolume = castManager.canControlVolume();
        // The session is captured here. The UI-thread step checks that it is still the current
        // one, so a session released or replaced in the meantime is never reactivated.
        final MediaSessionCompat session = mediaSession;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Registers a 15000 ms watch with Watchdog and logs each step to it; the finally
                // block always unregisters it.
                Watchdog.Watch watch = new Watchdog.Watch("mediasession", 15000L);
                WeakReference<Watchdog.Watch> watchRef = Watchdog.watch(watch);
                try {
                    Thread.currentThread().setName("mediasession");
                    watch.addLog("calling setMediaSessionData");
                    if (setMediaSessionData(session, watch)) {
                        UiUtils.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mediaSession == session) {
                                        updatePlaybackState(playStateStatus);
                                        Log.i(TAG, "Setting media session active");
                                        mediaSession.setActive(true);
                                        if (canControlVolume) {
                                            // Remote volume is requested only when the device
                                            // supports volume control; otherwise the session keeps
                                            // local volume handling.
                                            requestVolumeControl();
                                        }
                                    }
                                } catch (RuntimeException e) {
                                    AppLogger.reportException(e);
                                    Log.w(TAG, e);
                                } catch (OutOfMemoryError e) {
                                    Log.w(TAG, e);
                                }
                            }
                        });
                    }
                } finally {
                    Watchdog.unwatch(watchRef);
                }
            }

            // Returns true only after metadata was set. If it returns false, the UI-thread
            // activation step is skipped for this round.
            public boolean setMediaSessionData(MediaSessionCompat mediaSession, Watchdog.Watch watch) {
                if (mediaSession != null) {
                    watch.addLog("Setting mediaSessionData " + Thread.currentThread());
                    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

                    watch.addLog("create builder metadata ");
                    MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);

                    // The field is read once into a local, because the UI thread may replace it
                    // while this runs on the executor.
                    final ArtworkHolder lh = lockScreenBitmap;

                    watch.addLog("getting bitmap " + Thread.currentThread());

                    Bitmap b = lh == null ? null : lh.getBitmap();
                    // A missing bitmap, or one tagged with a different media URL, is discarded.
                    // The clearing is posted to the UI thread as a compare-and-clear, so a newer
                    // bitmap is left alone.
                    if (b == null || !isLockScreenBitmapValid(mediaInfo, lh)) {
                        clearLockScreenBitmap(lh);
                        b = null;
                    }
                    // When isCastable is false, no artwork is set at all.
                    if (getCastApplication().isCastable()) {
                        // With no usable bitmap and an image at indexParam, the app icon is set as
                        // a placeholder, the image URI is attached, and that image is loaded. For
                        // example, with two images and index 0: a failure moves to 1, then to 2,
                        // where the size check fails and the final branch sets only the icon.
                        if (b == null && mediaInfo != null && mediaInfo.getImages() != null && mediaInfo.getImages().size() > indexParam) {

                            try {
                                watch.addLog("putting bitmap " + Thread.currentThread());
                                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, createAlbumArtBitmap());
                            } catch (OutOfMemoryError e) {
                                Log.w(TAG, e);
                            }

                            String url = mediaInfo.getImages().get(indexParam).getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, url);
                                // A successful load caches lockScreenBitmap and calls
                                // setupMediaSession again, and that second pass takes the branch
                                // that uses the cached bitmap.
                                loadLockScreenImage(playStateStatus, mediaInfo, url, indexParam);
                            }
                        } else if (b != null) {
                            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, b);
                        } else {
                            try {
                                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, createAlbumArtBitmap());
                            } catch (OutOfMemoryError e) {
                                Log.w(TAG, e);
                            }
                        }
                    }

                    try {
                        watch.addLog("build " + Thread.currentThread());
                        MediaMetadataCompat metadata = metadataBuilder.build();
                        watch.addLog("set metadata " + Thread.currentThread());
                        mediaSession.setMetadata(metadata);
                        watch.addLog("done set metadata ret true " + Thread.currentThread());
                        return true;
                    } catch (RuntimeException e) {
                        AppLogger.reportException(e);
                        Log.w(TAG, e);
                    } catch (OutOfMemoryError e) {
                        Log.w(TAG, e);
                    }
                }
                watch.addLog("return false " + Thread.currentThread());
                return false;
            }
        };
        try {
            // Only an OutOfMemoryError from submitting the task, such as failing to start a
            // thread, is caught here.
            executor.execute(r);
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, oom);
        }
    }

    /**
     * Draws the application icon stretched over a full-screen ARGB_8888 bitmap, or returns null if
     * the icon cannot be loaded. At 1080 by 1920 that is 1080 × 1920 × 4 = 8,294,400 bytes, which
     * is why callers catch OutOfMemoryError.
     */
    private Bitmap createAlbumArtBitmap() {
        Drawable app = null;
        try {
            app = getCastApplication().getIcon();
        } catch (OutOfMemoryError e) {
            Log.w(TAG, e);
        }
        Bitmap bmp;
        if (app == null) {
            bmp = null;
        } else {
            // draw the drawable at screen size
            Point size = UiUtils.getScreenSize(this);
            bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            app.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            app.draw(canvas);
        }
        return bmp;
    }

    /**
     * Runs on the UI thread and clears the field only if it still holds the stale holder, so a
     * bitmap set by a newer load survives.
     */
    private void clearLockScreenBitmap(final ArtworkHolder stale) {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (lockScreenBitmap == stale) {
                    lockScreenBitmap = null;
                }
            }
        });
    }

    /**
     * True only when the holder and media info are both present, the holder's URL equals the
     * current media URL, and it still has a bitmap.
     */
    private boolean isLockScreenBitmapValid(MediaInfo mediaInfo, ArtworkHolder lh) {
        boolean mediaInfoSupportsBitmap = false;
        if (lh != null && mediaInfo != null) {
            Bitmap b = lh.getBitmap();
            String url = lh.getUrl();
            String mediaUrl = mediaInfo.getUrl();
            boolean urlsMatch = url != null && url.equals(mediaUrl);
            mediaInfoSupportsBitmap = urlsMatch && b != null;
        }
        return mediaInfoSupportsBitmap;
    }

    /**
     * Starts a Glide load on the UI thread. Success caches the bitmap tagged with the media URL
     * and reruns setupMediaSession with the same index; failure reruns it with the next index. An
     * invalid bitmap does neither, so no artwork load follows. Lock-screen art walks the list
     * forward from the first image, while notification art walks backward from the last.
     */
    private void loadLockScreenImage(final MediaControl.PlayStateStatus playStateStatus, final MediaInfo mediaInfo, final String urlParam, final int imageIndex) {
        if (!TextUtils.isEmpty(urlParam)) {
            UiUtils.runNowOrPost(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getApplication())
                            .load(PlaybackUtils.createThumbnailUrl(urlParam, false))
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    if (!BitmapUtils.isInvalid(resource)) {
                                        if (verboseLogging) {
                                            Log.i(TAG, "Copy lockscreen " + BitmapUtils.getByteCount(resource) + " from " + urlParam);
                                        }
                                        // The tag comes from the media info captured when the load
                                        // began, so if the media has changed since, the validity
                                        // check rejects this bitmap on the next pass.
                                        lockScreenBitmap = new ArtworkHolder(resource, mediaInfo.getUrl());
                                        try {
                                            setupMediaSession(playStateStatus, imageIndex);
                                        } catch (RuntimeException e) {
                                            Log.w(TAG, "Exception creating media session. ", e);
                                            AppLogger.reportException(e);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    if (verboseLogging) {
                                        Log.w(TAG, "Failed to load imageIndex " + imageIndex + " image " + urlParam, e);
                                    }
                                    try {
                                        setupMediaSession(playStateStatus, imageIndex + 1);
                                    } catch (RuntimeException r) {
                                        Log.w(TAG, "Exception creating media session. ", r);
                                        AppLogger.reportException(r);
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Fetches the device volume and, on success, creates or reuses the provider and attaches it.
     * Errors are ignored, so the session keeps local playback handling.
     */
    private void requestVolumeControl() {
        if (mediaSession != null) {
            if (verboseLogging) {
                Log.i(TAG, "Requesting volume");
            }
            VolumeControl.VolumeListener volumeListener = new VolumeControl.VolumeListener() {
                @Override
                public void onSuccess(Object object) {
                    handleVolume((Float) object);
                }

                private void handleVolume(Float object) {
                    ensureVolumeProvider(object);
                }

                @Override
                public void onError(ServiceCommandError error) {

                }
            };

            castManager.fetchVolume(volumeListener);
        }
    }

    /**
     * The provider works in 25 absolute steps starting at 0. Creation and activation both happen
     * on the UI thread.
     */
    private void ensureVolumeProvider(final Float object) {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (volumeProvider == null) {
                    Log.i(TAG, "Creating volume provider");
                    volumeProvider = new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25 /*max*/, 0 /*init*/) {
                        @Override
                        public void onSetVolumeTo(int volume) {
                            super.onSetVolumeTo(volume);
                            // Provider steps map to the device scale by multiplying by four, so
                            // step 25 sends 100 and step 12 sends 48.
                            int volumeVal = volume * 4;
                            Log.i(TAG, "Volume set " + volumeVal);
                            if (lastVolume != volumeVal) {
                                lastVolume = volumeVal;
                                castManager.setVolume(volumeVal, null);
                            }
                        }

                        @Override
                        public void onAdjustVolume(int direction) {
                            super.onAdjustVolume(direction);
                            // Converts the current step to the device scale, moves it by one step
                            // (four units), sends it, then updates the provider to the new step.
                            // For example, step 10 becomes 40, pressing up gives 44, and the
                            // provider is set to 11.
                            int currentVolume = getCurrentVolume();
                            Log.i(TAG, "Volume adjust " + direction + " for current volume " + currentVolume);
                            if (direction != 0) {
                                currentVolume = currentVolume * 4;
                                if (direction > 0) {
                                    currentVolume += 4;
                                } else {
                                    currentVolume -= 4;
                                }
                                Log.i(TAG, "Volume set from direction " + currentVolume);
                                if (lastVolume != currentVolume) {
                                    lastVolume = currentVolume;
                                    castManager.setVolume(currentVolume, null);
                                    setCurrentVolume(currentVolume / 4);
                                }
                            }
                        }
                    };
                    activateVolumeProvider(object);
                } else {
                    activateVolumeProvider(object);
                }
            }
        });
    }

    /**
     * Attaches the provider at most once per session. Its current value is set from the device
     * volume before setPlaybackToRemote, so the system volume UI opens at that level. With no
     * session, the flag stays false and a later call can retry.
     */
    private void activateVolumeProvider(final Float object) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (volumeProvider != null && !volumeProviderActive) {
                    Log.i(TAG, "Activate volume provider " + mediaSession);
                    setVolumeProviderCurrent(object);
                    if (mediaSession != null) {
                        Log.i(TAG, "Setting volume provider, is active: " + volumeProviderActive);
                        mediaSession.setPlaybackToRemote(volumeProvider);
                        volumeProviderActive = true;
                        Log.i(TAG, "Set volume provider, is active: " + volumeProviderActive);
                    } else {
                        Log.i(TAG, "Not setting volume provider as media session was null");
                    }
                }
            }
        });
    }

    /**
     * Advertises play, pause, toggle, fast-forward and rewind. It reports paused for paused or
     * unknown statuses and playing otherwise, with no known position and a speed of 1.0. It does
     * nothing while the session is inactive.
     */
    @TargetApi(21)
    private void updatePlaybackState(MediaControl.PlayStateStatus playStateStatus) {
        final MediaSessionCompat s = mediaSession;
        if (s != null) {
            final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            builder.setActions(PlaybackStateCompat.ACTION_FAST_FORWARD |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_REWIND);

            int mediaSessionPlayState = castManager.isPausedOrUnknown(playStateStatus) ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
            builder.setState(mediaSessionPlayState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);
            if (s.isActive()) {
                s.setPlaybackState(builder.build());
            }
        }
    }

    /**
     * Builds both layouts and wires the back button on both, and forward, fast-forward and rewind
     * only on the big one. It sets up the channel and builds the notification. If the build throws
     * a NullPointerException, the error is reported and a toast shown; a null result cancels
     * everything and stops the service.
     */
    @SuppressLint("NewApi")
    private void createCustomNotification(PendingIntent playPendingIntent, PendingIntent closePendingIntent, PendingIntent forwardPendingIntent, PendingIntent backPendingIntent, PendingIntent fastForward, PendingIntent rewindPendingIntent, MediaControl.PlayStateStatus playStateStatus) {
        AppLogger.log("createCustomNotification " + castManager.getLastStartTime());
        Notification nc = null;

        final PendingIntent pendingIntent = createPlayingActivityIntent();

        NotificationCompat.Builder mBuilder = createNotificationBuilder(pendingIntent);

        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.playing_notification);
        RemoteViews remoteViewBig = new RemoteViews(getPackageName(), R.layout.playing_notification_big);

        // Public visibility lets the controls appear on the lock screen on Lollipop and later.
        if (AppConfig.isLollipopOrLater) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        remoteViewBig.setOnClickPendingIntent(R.id.playingNotificationBkwButton, backPendingIntent);
        remoteView.setOnClickPendingIntent(R.id.playingNotificationBkwButton, backPendingIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.playingNotificationFwdButton, forwardPendingIntent);
        remoteViewBig.setOnClickPendingIntent(R.id.playingNotificationFastFwdButton, fastForward);
        remoteViewBig.setOnClickPendingIntent(R.id.playingNotificationRewindButton, rewindPendingIntent);

        String title = castManager.getTitle();
        updateRemoteViews(playPendingIntent, closePendingIntent, pendingIntent, remoteViewBig, title, playStateStatus, true);
        updateRemoteViews(playPendingIntent, closePendingIntent, pendingIntent, remoteView, title, playStateStatus, false);

        setupNotificationChannel(mBuilder);

        mBuilder.setCustomContentView(remoteView)
                .setCustomBigContentView(remoteViewBig);
        Bundle extrasFake = new Bundle();
        extrasFake.putString("test", "test");
        mBuilder.addExtras(extrasFake);
        try {
            // The same fixed extras entry is added here and to the temporary notification built in
            // createNotificationAfterCheck.
            nc = mBuilder.build();
        } catch (NullPointerException e) {
            AppLogger.reportException(e);
            AppLogger.log("notification create exception " + e);
            Log.w(TAG, e);
            try {
                Toast.makeText(getApplication(), R.string.generic_error_contact_support, Toast.LENGTH_SHORT).show();
            } catch (NullPointerException r) {
                AppLogger.reportException(r);
                Log.w(TAG, r);
            }
        }
        if (nc != null) {
            AppLogger.log("notification not null " + castManager.getLastStartTime());
            startNotification(nc);
        } else {
            AppLogger.log("notification null canceling " + castManager.getLastStartTime());
            cancelNotification();
        }
    }

    /**
     * Shared by the full and the temporary notification: ongoing, not cancelled on tap, low
     * priority, with a tap opening PlayingActivity. The channel id string is repeated in several
     * places in this class, and every copy must stay identical.
     */
    private NotificationCompat.Builder createNotificationBuilder(PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(getApplicationContext(), "wvc_casting_notification")
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_LOW);
    }

    private PendingIntent createPlayingActivityIntent() {
        Intent intent = new Intent(getApplicationContext(), PlayingActivity.class);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code, refreshed on
        // each build.
        return PendingIntent.getActivity(getApplicationContext(), 325212, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On Android 8 and later, creates the low-importance channel once, with no lights or
     * vibration, and assigns it to the builder. Earlier versions have no channels, so nothing
     * happens.
     */
    private void setupNotificationChannel(NotificationCompat.Builder mBuilder) {
        if (AppConfig.isOreoOrLater) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("wvc_casting_notification");
            if (notificationChannel == null) {
                CharSequence name = getString(R.string.casting_notification);
                notificationChannel = new NotificationChannel("wvc_casting_notification",
                        name, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }
            mBuilder.setChannelId("wvc_casting_notification");
        }
    }

    /**
     * Posts and goes foreground under the same id, so the foreground notification replaces the
     * posted one in place. The field is recorded only after both calls succeed; a
     * RuntimeException, such as one raised when the system process has died, leaves it unchanged.
     */
    private void startNotification(Notification nc) {
        try {
            AppLogger.log("startNotification " + castManager.getLastStartTime());
            postNotification(nc);
            AppLogger.log("starting foreground service " + castManager.getLastStartTime());
            startForeground(74219, nc);
            AppLogger.log("started foreground service " + castManager.getLastStartTime());
            notification = nc;
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            AppLogger.log("Dead system runtime exception: " + e);
            AppLogger.reportException(e);
        }
    }

    private void postNotification(Notification nc) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(74219, nc);
    }

    /**
     * The path before Lollipop, taken only for a playing status. It requests transient audio
     * focus, registers PlayingBroadcastReceiver for media buttons, and registers a
     * RemoteControlClient that offers play and pause, then fills in its state.
     */
    private void setupRemoteControl2(MediaControl.PlayStateStatus playStateStatus) {
        if (castManager.isPlayingState(playStateStatus)) {
            Log.i(TAG, "setupRemoteControl() was called");
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            mediaButtonComponent = new ComponentName(getApplicationContext().getPackageName(), PlayingBroadcastReceiver.class.getName());
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonComponent);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
            audioManager.registerRemoteControlClient(remoteControlClient);
            updateRemoteControlClient(playStateStatus);
        }
    }

    /**
     * Sets the play state and title. Artwork is the cached lock-screen bitmap if it matches the
     * current media. Otherwise a load starts from the first image when that image has a URL, and
     * the app icon is used when it does not. When the application is not castable, no artwork is
     * set. apply commits the edit.
     */
    private void updateRemoteControlClient(MediaControl.PlayStateStatus playStateStatus) {
        if (remoteControlClient != null) {

            int mediaSessionPlayState = castManager.isPausedOrUnknown(playStateStatus) ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_PLAYING;
            remoteControlClient.setPlaybackState(mediaSessionPlayState);

            final RemoteControlClient.MetadataEditor edit = remoteControlClient.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, castManager.getTitle());

            MediaInfo mediaInfo = castManager.getMediaInfo();
            if (getCastApplication().isCastable()) {
                if (isLockScreenBitmapValid(mediaInfo, lockScreenBitmap)) {
                    Bitmap b = lockScreenBitmap.getBitmap();
                    edit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, b);
                } else {
                    if (mediaInfo != null && mediaInfo.getImages() != null &&
                            !mediaInfo.getImages().isEmpty() &&
                            !TextUtils.isEmpty(mediaInfo.getImages().get(0).getUrl())) {
                        lockScreenBitmap = null;
                        if (!mediaInfo.getImages().isEmpty()) {
                            loadMediaSessionArt(mediaInfo, 0);
                        }
                    } else {
                        lockScreenBitmap = null;
                        edit.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, createAlbumArtBitmap());
                    }
                }
            }

            edit.apply();
        }
    }

    /**
     * Walks the image list upward from indexParam, one Glide load per step, and stops once the
     * index reaches the list size.
     */
    private void loadMediaSessionArt(final MediaInfo mediaInfo, final int indexParam) {
        if (mediaInfo.getImages().size() > indexParam) {
            String temp = mediaInfo.getImages().get(indexParam).getUrl();
            final String url = temp;
            Glide.with(getApplication())
                    .load(PlaybackUtils.createThumbnailUrl(url, false))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (remoteControlClient != null) {
                                try {
                                    BitmapUtils.isInvalid(bitmap);
                                } catch (Throwable e) {
                                    Log.w(TAG, "Exception getting bitmap copy.", e);
                                    getCastApplication().reportException(e);
                                }
                            }
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            if (verboseLogging) {
                                Log.w(TAG, "Failed to load with index " + indexParam + " image " + url, e);
                            }
                            loadMediaSessionArt(mediaInfo, indexParam + 1);
                        }
                    });
        }
    }

    /**
     * The Application must implement CastPlayerListener; otherwise every call to this method
     * throws ClassCastException.
     */
    private CastPlayerListener getCastApplication() {
        return (CastPlayerListener) getApplication();
    }

    /**
     * Abandons focus and unregisters the receiver and the client. Only the client reference is
     * cleared, and calling this again with nothing registered only repeats the focus and receiver
     * calls.
     */
    private void releaseRemoteControl() {
        audioManager.abandonAudioFocus(null);
        if (mediaButtonComponent != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }
        if (remoteControlClient != null) {
            Log.i(TAG, "removeRemoteControlClient(): Removing RemoteControlClient");
            audioManager.unregisterRemoteControlClient(remoteControlClient);
            remoteControlClient = null;
        }
    }

    /**
     * Pushes the manager's cached volume into the provider at once, then asks the device. On the
     * first call a mismatch waits 500 ms and asks once more, and the retry accepts whatever the
     * device reports. For example, a guess of 0.4 against a reported 0.5 retries, then sets
     * (int)(0.5 × 25) = step 12.
     */
    private void syncVolume(final boolean first) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                if (volumeProvider != null) {
                    final float bestGuess = fetchVolumeGuess();
                    castManager.fetchVolume(new VolumeControl.VolumeListener() {
                        @Override
                        @TargetApi(21)
                        public void onSuccess(Object object) {
                            handleVolume((Float) object);
                        }

                        @TargetApi(21)
                        private void handleVolume(Float object) {
                            Log.i(TAG, "Got volume of " + object);
                            // on the first attempt, ask again shortly if the device disagrees with the local guess
                            if (bestGuess != object && first) {
                                Log.i(TAG, "new volume doesn't match, ignoring for a bit " + bestGuess + " : " + object);
                                UiUtils.getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        syncVolume(false);
                                    }
                                }, 500);
                            } else {
                                setVolumeProviderCurrent(object);
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            Log.w(TAG, "Volume error ", error);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the cached volume, applies it to the provider immediately, and returns it as the guess
     * for the comparison in syncVolume.
     */
    private float fetchVolumeGuess() {
        float currentVolumeBestGuess = castManager.getVolume();
        final float finalCulumeBestGuess = currentVolumeBestGuess;
        setVolumeProviderCurrent(finalCulumeBestGuess);
        return currentVolumeBestGuess;
    }

    /**
     * Converts a 0 to 1 volume into a provider step by truncating volume times 25; 0.37 gives
     * 9.25, which becomes 9. The runnable is always posted to the UI thread, and nothing happens
     * when no provider exists.
     */
    private void setVolumeProviderCurrent(final float currentVolumeBestGuess) {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            @TargetApi(21)
            public void run() {
                if (volumeProvider != null) {
                    int total = (int) (currentVolumeBestGuess * 25);
                    Log.i(TAG, "Setting volume on volume provider " + total);
                    volumeProvider.setCurrentVolume(total);
                }
            }
        });
    }

    /**
     * The single decision point for the notification. A disconnected session or a non-playing
     * status tears down locks, notification, caches, the receiver and the status loop. Otherwise
     * it rebuilds unless nothing relevant has changed. forNewBitmap forces a rebuild even when the
     * status and URL are unchanged.
     */
    private void createNotificationAfterCheck(MediaControl.PlayStateStatus ps, boolean forNewBitmap) {
        if (verboseLogging) {
            Log.i(TAG, "createNotificationAfterCheckOfStatus");
        }
        String name = Thread.currentThread().getName();
        AppLogger.log("createNotificationAfterCheckOfStatus " + name + " " + castManager.getLastStartTime());
        AppLogger.log("call to create notification if needed: " + ps + " on " + castManager.getDeviceName());
        MediaControl.PlayStateStatus oldPs = lastPlayState;
        // Stored before the branch, so even a skipped rebuild updates the status the next call
        // compares against.
        lastPlayState = ps;
        if (!castManager.isConnected() || !castManager.isPlayingState(ps)) {
            AppLogger.log("canceling notification");
            // stopSelf sits in the finally block, so the service is still asked to stop if
            // releasing the locks or cancelling throws.
            try {
                cancelWakeLocks();
                cancelNotification();
            } finally {
                stopSelf();
            }
            lastUrl = null;
            notificationBitmap = null;
            lockScreenBitmap = null;
            unregisterPhoneStateReceiver();
            statusCheckScheduled = false;
            UiUtils.getMainHandler().removeCallbacks(statusCheckRunnable);
            lastPosition = -1;
        } else {
            AppLogger.log("connected and status is playing " + castManager.getLastStartTime());
            String newUrl = currentMediaUrl();
            if (verboseLogging) {
                Log.i(TAG, "Old url " + lastUrl);
                Log.i(TAG, "New url " + newUrl);
            }
            // Buffering and Playing count as the same status in either direction. For example,
            // Playing followed by Buffering for the same URL, with a notification showing, skips
            // the rebuild, while Paused followed by Playing rebuilds.
            boolean sameStatus = notification != null &&
                    oldPs != null && (oldPs == ps || (oldPs == MediaControl.PlayStateStatus.Buffering && ps == MediaControl.PlayStateStatus.Playing) || (oldPs == MediaControl.PlayStateStatus.Playing && ps == MediaControl.PlayStateStatus.Buffering));
            boolean sameAsLastUrl = lastUrl != null && lastUrl.equals(newUrl);
            if (sameStatus && sameAsLastUrl && !forNewBitmap) {
                Log.i(TAG, "Ignoring call to create notification because nothing has changed");
                AppLogger.log("ignoring same status " + oldPs + ":" + ps + ":notif null?" + (notification == null) + "::force:" + forNewBitmap);
            } else {
                AppLogger.log("calling createNotification " + oldPs + ":" + ps + ":notif null?" + (notification == null) + "::force:" + forNewBitmap);
                // On Android 8 and later with no notification yet, a simple please-wait
                // notification is posted and the service goes foreground straight away, before the
                // full build, which can still fail.
                if (AppConfig.isOreoOrLater && notification == null) {
                    AppLogger.log("Notification is null, creating temporary one");
                    final PendingIntent pendingIntent = createPlayingActivityIntent();

                    NotificationCompat.Builder mBuilder = createNotificationBuilder(pendingIntent);
                    mBuilder.setContentText(getString(R.string.please_wait));

                    setupNotificationChannel(mBuilder);

                    // The temporary notification is not ongoing, unlike the full one that replaces
                    // it.
                    mBuilder.setOngoing(false);

                    try {
                        Bundle extrasFake = new Bundle();
                        extrasFake.putString("test", "test");
                        mBuilder.addExtras(extrasFake);
                        mBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
                        Notification nc = mBuilder.build();
                        postNotification(nc);
                        startForeground(74219, nc);
                        AppLogger.log("Started temporary notification " + castManager.getLastStartTime());
                        notification = nc;
                    } catch (NullPointerException e) {
                        AppLogger.reportException(e);
                        Log.w(TAG, e);
                    }
                }
                createNotification(ps);

                acquireWakeLocks();
                // Set only for a playing status when the application reports it is muted or has a
                // next item; logIdleState reads it later.
                dozeAffected = castManager.isPlayingState(lastPlayState) && (getCastApplication().isMuted() || getCastApplication().hasNext());
                lastUrl = newUrl;
                // The status loop starts only if the device can report its play state and no loop
                // is running yet.
                if (castManager.isPlayStateAvailable() && !statusCheckScheduled) {
                    checkPlayStatus();
                }
            }
            // Registered on both paths through the playing branch; the null check inside keeps it
            // to a single registration.
            registerPhoneStateReceiver();
        }

    }

    /**
     * While the manager says playing, it refreshes the position and re-arms the two-minute check.
     * Otherwise it asks the device for its status: a reply rebuilds with that status and
     * reschedules, an error rebuilds from the cached status, and a request that could not be sent
     * rebuilds with Finished.
     */
    private void checkPlayStatus() {
        statusCheckScheduled = true;
        if (castManager.isPlaying()) {
            castManager.refreshPosition();
            scheduleStatusCheck();
        } else {
            statusCheckScheduled = false;
            MediaControl.PlayStateListener p = new MediaControl.PlayStateListener() {
                @Override
                public void onSuccess(Object object) {
                    handlePlayState((MediaControl.PlayStateStatus) object);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    createNotificationAsync(castManager.getPlayStatus(), false);
                }

                private void handlePlayState(MediaControl.PlayStateStatus object) {
                    createNotificationAsync(object, false);
                    scheduleStatusCheck();
                }
            };
            boolean worked = castManager.requestPlayState(p, true);
            if (!worked) {
                createNotificationAsync(MediaControl.PlayStateStatus.Finished, false);
            }
        }
    }

    private void forceNewNotificationIfNeeded() {
        // Forces a rebuild only on the first step from no position to a positive one. For example,
        // a lastPosition of -1 after teardown and a reported 5000 trigger it, and later updates do
        // not, because updateRemoteViews stores the new value.
        if (lastPosition <= 0 && castManager.getLastPosition() > 0) {
            AppLogger.log("Forcing new notification because last position was " + lastPosition);
            createNotificationAsync(castManager.getPlayStatus(), true);
        }
    }

    /**
     * Routes rebuild requests from Glide, volume, play-state and listener callbacks onto the UI
     * thread, where all notification fields are written.
     */
    protected void createNotificationAsync(final MediaControl.PlayStateStatus lastKnownPlayState, final boolean forNewBitmap) {
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                createNotificationAfterCheck(lastKnownPlayState, forNewBitmap);
            }
        });
    }

    protected void scheduleStatusCheck() {
        // Removing before posting keeps at most one pending check; the delay is 2 × 60 × 1000 =
        // 120000 ms.
        UiUtils.getMainHandler().removeCallbacks(statusCheckRunnable);
        UiUtils.getMainHandler().postDelayed(statusCheckRunnable, 2 * 60 * 1000L);
    }

    /**
     * Registered on the application context. The null check keeps it to one registration, which
     * unregisterPhoneStateReceiver undoes.
     */
    private void registerPhoneStateReceiver() {
        if (phoneStateReceiver == null) {
            phoneStateReceiver = new PhoneStateReceiver();
            getApplicationContext().registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        }
    }

    private void unregisterPhoneStateReceiver() {
        if (phoneStateReceiver != null) {
            getApplicationContext().unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
    }

    private String currentMediaUrl() {
        MediaInfo mediaInfo = castManager.getMediaInfo();
        return mediaInfo == null ? null : mediaInfo.getUrl();
    }

    /**
     * Releases only locks that are held and keeps the lock objects for reuse. Unregistering the
     * idle receiver can throw, so any failure there is reported rather than propagated. The
     * network listener is removed last.
     */
    private void cancelWakeLocks() {
        Log.i(TAG, "Call to cancelWakeLock");
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(TAG, "releasing wakelock");
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            Log.i(TAG, "releasing wifilock");
            wifiLock.release();
        }
        try {
            if (deviceIdleReceiver != null) {
                MediaNotificationService.this.getApplicationContext().unregisterReceiver(deviceIdleReceiver);
                deviceIdleReceiver = null;
                // Logging idle state needs API 23, which holds here because the idle receiver is
                // registered only on Marshmallow and later.
                logIdleState("Checking idle on video ended");
            }
        } catch (Throwable e) {
            AppLogger.reportException(e);
            Log.w(TAG, e);
        }
        if (networkStateListener != null) {
            NetworkUtils.removeListener(networkStateListener);
            networkStateListener = null;
        }
    }

    /**
     * Locks are taken only when the manager says the session needs keep-alive. The managers and
     * locks are created lazily; the partial wake lock keeps the CPU running, and the
     * high-performance Wi-Fi lock keeps Wi-Fi at full power. The idle receiver is registered on
     * Marshmallow and later either way.
     */
    private void acquireWakeLocks() {
        Log.i(TAG, "Call to startWakeLock");
        if (castManager.needsKeepAlive()) {
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            }
            if (wifiManager == null) {
                wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IBWakeLock");
            }
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "IBWIFILock");
            }
            try {
                // Wake locks are reference-counted by default, so the held check matters: each
                // acquire would need its own matching release.
                if (!wakeLock.isHeld()) {
                    Log.i(TAG, "acquiring wakelock");
                    wakeLock.acquire();
                }
            } catch (Throwable e) {
                Log.w(TAG, "User not allowed to get wake lock", e);
                AppLogger.reportException(e);
            }
            try {
                if (!wifiLock.isHeld()) {
                    Log.i(TAG, "acquiring wifilock");
                    wifiLock.acquire();
                }
            } catch (Throwable e) {
                Log.w(TAG, "User not allowed to get wake lock", e);
                AppLogger.reportException(e);
            }
        }
        if (AppConfig.isMarshmallowOrLater) {
            registerIdleReceiver();
        }
        Log.i(TAG, "Ended call to start wakelock");
    }

    /**
     * Registers a doze-change receiver and a Wi-Fi disconnect listener, once each. Both only log
     * idle state, and any registration failure is reported.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void registerIdleReceiver() {
        try {
            if (deviceIdleReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

                deviceIdleReceiver = new BroadcastReceiver() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    public void onReceive(Context context, Intent intent) {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        logIdleState("Idle broadcast " + pm.isDeviceIdleMode() + " with intent " + intent);
                    }
                };
                MediaNotificationService.this.getApplicationContext().registerReceiver(deviceIdleReceiver, filter);
            }
            if (networkStateListener == null) {
                networkStateListener = new NetworkUtils.NetworkChangeListener() {
                    @Override
                    public void onNetworkChanged(Intent intent) {
                        // Only a Wi-Fi network state change whose state is DISCONNECTED is logged;
                        // every other change is ignored.
                        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            switch (networkInfo.getState()) {
                                case DISCONNECTED:
                                    Log.w(TAG, "Network disconnected");
                                    logIdleState("Idle broadcast because of wifi disconnect");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                };
                NetworkUtils.addListener(networkStateListener);
            }
        } catch (Throwable e) {
            AppLogger.reportException(e);
            Log.w(TAG, e);
        }
    }

    /**
     * When the device is idle and the app is not exempt from battery optimizations, the episode is
     * reported. If dozeAffected is set, the preference is stored as true. Every other combination
     * only records a tracking event that carries the flags.
     */
    protected void logIdleState(String custom) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        Log.i(TAG, custom);
        AppLogger.log(custom);
        boolean deviceIdle = pm.isDeviceIdleMode();
        boolean ignoreOptimizaitions = AppConfig.isIgnoringBatteryOptimizations(getApplicationContext());
        if (deviceIdle && !ignoreOptimizaitions) {
            AppLogger.log("Last state " + lastPlayState);
            AppLogger.log("Could be affected by doze:" + dozeAffected);
            AppLogger.reportException(new Exception("Went into doze mode while casting " + deviceIdle));
            if (dozeAffected) {
                CastPreferences.setBooleanPref(getApplicationContext(), "pref_doze_while_playing", true);
                AppLogger.trackEvent("idle_mode_ev", "notification_set", null);
            } else {
                AppLogger.trackEvent("idle_mode_ev", "notification_not_set", "np-" + getCastApplication().isMuted() + "-" + (lastPlayState == null ? "null status" : lastPlayState.toString()));
            }
        } else {
            AppLogger.trackEvent("idle_mode_ev", "no_idle_or_ignore", "ni-" + deviceIdle + "-" + ignoreOptimizaitions);
        }
    }

    /**
     * Forwards play-state changes to a rebuild, lets position updates force a rebuild when seek
     * controls should appear, and resyncs volume when the session ends; the remaining events are
     * ignored.
     */
    private class NotificationMediaEventListener implements MediaEventListener {
        @Override
        public void onPlayStateChanged(MediaControl.PlayStateStatus playStateStatus) {
            if (verboseLogging) {
                Log.i(TAG, "playStateStatus");
            }
            createNotificationAsync(playStateStatus, false);
        }

        @Override
        public void onMediaInfoChanged(MediaInfo mediaInfo) {
        }

        @Override
        public void onPositionChanged(Long positionLng) {
            forceNewNotificationIfNeeded();
        }

        @Override
        public void onPlaybackFinished() {
        }

        @Override
        public void onDeviceConnectAttempt(ConnectableDevice connectableDevice, CastSessionManager.PlaybackPayload payload) {

        }

        @Override
        public void onDeviceConnected(ConnectableDevice connectableDevice) {
        }

        @Override
        public void onSessionEnded() {
            syncVolume(true);
        }

        @Override
        public void onSessionStopped() {
        }

        @Override
        public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {

        }

        @Override
        public void onMediaEvent(MediaInfo mediaInfo, long castRefreshDelayInMs, long castIncrementInMS, int currentItemsDone, Object tag, int totalItems) {

        }
    }

    /**
     * Maps media-session transport controls onto the playback helper, with fast-forward and rewind
     * becoming skipForward and skipBackward.
     */
    @TargetApi(21)
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPause() {
            castManager.getPlaybackHelper().pause();
        }

        @Override
        public void onPlay() {
            castManager.getPlaybackHelper().play();
        }

        @Override
        public void onFastForward() {
            castManager.getPlaybackHelper().skipForward();
        }

        @Override
        public void onRewind() {
            castManager.getPlaybackHelper().skipBackward();
        }

        @Override
        public void onStop() {
            castManager.getPlaybackHelper().stop();
        }
    }
}
