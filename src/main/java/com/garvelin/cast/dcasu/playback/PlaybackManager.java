/*
 * Drives casting of a media entry from a user request to the connected device. play chooses
 * between a device-not-connected dialog, a resume dialog or an immediate start. convertAndPlay
 * then resolves the file URL on a worker thread and decides on HLS-to-TS conversion,
 * prepareAndPlay can probe whether an HLS playlist is live, and playOnDevice shows the loading
 * dialog and starts a PlayThread. The dialog fields are shared singleton state and are touched
 * from posted UI-thread runnables, with the loading dialog also guarded by this object's lock.
 * Failures come back through onPlaybackError, which can retry the same MediaInfo through the phone
 * proxy, and saveCurrentPosition stores resume points.
 */
package com.garvelin.cast.dcasu.playback;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DateTimeUtils;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.FileUtils;
import com.garvelin.android.utils.MediaUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.hls.HlsStreamer;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.server.MediaHelper;
import com.garvelin.cast.dcasu.server.ServerException;
import com.garvelin.cast.dcasu.ui.BaseActivity;
import com.garvelin.cast.dcasu.ui.DCastApplication;
import com.garvelin.cast.dcasu.servlet.FileStreamServlet;
import com.garvelin.cast.dcasu.servlet.ProxyUrlBuilder;
import com.garvelin.cast.dcasu.c.local.LocalFile;
import com.garvelin.cast.dcasu.c.local.LocalFileServer;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.control.MediaItem;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;
import com.garvelin.cast.util.connectsdkhelper.ui.ConvertDialogHelper;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayDecisionListener;
import com.garvelin.filenameparser.ShowMovieInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackManager {

    /**
     * Created eagerly when the class loads, so getInstance only ever returns this one object.
     */
    private static PlaybackManager INSTANCE = new PlaybackManager();

    public static synchronized PlaybackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Package-visible so that PlayThread and the runnables log under the same tag.
     */
    static final String TAG = PlaybackManager.class.getName();

    private PlaybackManager() {

    }

    /**
     * These fields keep at most one dialog of each kind. createLoadingDialog builds a dialog only
     * while loadingDialog is null, and showResumeDialog builds one only when no resume dialog is
     * showing. Each field is set back to null when its dialog goes away.
     */
    private com.afollestad.materialdialogs.MaterialDialog loadingDialog = null;
    private com.afollestad.materialdialogs.MaterialDialog resumeDialog = null;

    /**
     * Shared by every class in this package. It is obtained once at class load with no player
     * listener and is used for connection checks, capability queries, playback and position
     * fetches.
     */
    static CastSessionManager castControl = CastSessionManager.getInstance((CastPlayerListener)null);

    /**
     * Carries the chosen file through the device-connect flow, so that the listener registered in
     * showDeviceNotConnectedDialog can play it once a connection attempt is reported.
     */
    private static class FilePayload extends CastSessionManager.PlaybackPayload {

        private final MediaEntry file;

        public FilePayload(MediaEntry f) {
            file = f;
        }

        public MediaEntry getFile() {
            return file;
        }
    }

    /**
     * Non-static inner class, so code outside an instance creates it as playbackManager.new
     * ServerFileMediaInfo(...). It keeps the MediaEntry so savePosition can write the resume point
     * back to it. It reads the entry's metadata once in the constructor, and when that metadata is
     * null the metadata-based overrides fall back to the file name, -1 or null.
     */
    public class ServerFileMediaInfo extends MediaItem {

        private MediaEntry file = null;
        private ShowMovieInfo details = null;

        public ServerFileMediaInfo(MediaEntry file, String url, String mime, String title, String description,
                List<ImageInfo> allImages) {
            // An empty description is passed on as null.
            super(url, mime, title, TextUtils.isEmpty(description) ? null : description,
                    allImages);
            this.file = file;
            details = file.getMetadata();
        }

        public MediaEntry getFile() {
            return file;
        }

        @Override
        public long getPosition() {
            return file.getSize();
        }

        @Override
        public String getSourceName() {
            return details != null ? details.getTitle() : file.getFileName();
        }

        @Override
        public Integer getWidth() {
            return details != null ? details.getSeasonNumber() : Integer.valueOf(-1);
        }

        @Override
        public Integer getHeight() {
            return details != null ? details.getEpisodeNumber() : Integer.valueOf(-1);
        }

        @Override
        public String getQuality() {
            return details != null ? details.getYear() : null;
        }

        @Override
        public String getFormat() {
            return null;
        }

    }

    /**
     * Does nothing unless the media currently loaded on castControl is a ServerFileMediaInfo, so
     * anything cast without one is never saved. The position is fetched asynchronously from the
     * device and handed to savePosition in the listener; a fetch error is only logged.
     */
    public static void saveCurrentPosition(final MediaControl.PlayStateStatus status) {
        MediaInfo info = castControl.getMediaInfo();
        Log.i(TAG, "Got info " + info);
        if (info instanceof PlaybackManager.ServerFileMediaInfo) {
            Log.i(TAG, "Info instance of ServerFileMediaInfo " + info);
            final PlaybackManager.ServerFileMediaInfo i = (PlaybackManager.ServerFileMediaInfo) info;

            if (i != null) {
                Log.i(TAG, "Got ServerFileMediaInfo " + i);
                castControl.fetchPosition(new MediaControl.PositionListener() {

                    @Override
                    public void onSuccess(Object object) {
                        // The listener result is cast straight to Long, and savePosition ignores a
                        // null value.
                        Long savedPosition = (Long) object;
                        savePosition(savedPosition);
                    }

                    public void savePosition(Long savedPosition) {
                        PlaybackManager.savePosition(savedPosition, i);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Log.w(TAG, "Unable to save time for " + i.getTitle() + " - "
                                + i.getDescription(), error);
                    }
                });
            }

        }
    }

    /**
     * Writes a resume point only when the reported position is non-zero or the file has no
     * positive stored position, so a zero report cannot wipe an earlier resume point. For example,
     * stored 90000 with reported 0 is skipped, while stored 0 with reported 0 is saved. A negative
     * file duration is first filled from the media info, and any failure is logged and reported
     * rather than thrown.
     */
    public static void savePosition(Long savedPosition, ServerFileMediaInfo i) {
        Log.i(TAG, "Got most likely position " + savedPosition);
        final MediaEntry file = i.getFile();
        if (savedPosition != null) {
            try {
                if (savedPosition != 0 || file.getPlaybackPosition() <= 0) {
                    if (file.getDuration() < 0) {
                        file.setDuration(i.getDuration());
                    }

                    //Cap the saved position at the known duration.
                    if (file.getDuration() > 0 && savedPosition > file.getDuration()) {
                        // For example, a duration of 100000 and a reported 120000 stores 100000. A
                        // duration of 0 or less leaves the position uncapped.
                        savedPosition = file.getDuration();
                    }

                    file.setPlaybackPosition(savedPosition);
                    AppDatabase.savePlayedFile(file);
                }
            } catch (Throwable th) {
                Log.w(TAG, "Unable to save location for file " + file);
                DCastApplication.reportException2(new Exception("Unable to save location for " + file, th));
            }
        }
    }

    /**
     * Lower-case extensions without a leading dot. isVideoExtension compares against them with
     * equals, so an input matches only if it equals an entry exactly after trimming and
     * lower-casing.
     */
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "mkv", "avi", "3gp", "m4v", "webm",
            "flv", "ogv", "ogg", "mov", "qt", "wmv", "asf", "m4p", "mpeg", "mpg", "mp2", "mpv", "3g2", "m3u8", "ts"};

    /**
     * Returns false for null. " MKV " trims and lower-cases to "mkv" and returns true, while
     * ".mkv" keeps its dot and returns false.
     */
    public static boolean isVideoExtension(String ext) {
        if (ext != null) {
            ext = ext.trim().toLowerCase();
            for (String e : VIDEO_EXTENSIONS) {
                if (e.equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void launchInExternalApp(final BaseActivity activity, final MediaEntry file) {

        Thread launch = new Thread("launch on external app") {

            @Override
            public void run() {
                try {
                    final String fileAddress = file.getFileUrl();

                    // A null address produces an error dialog instead of an intent, and a
                    // ServerException shows its own message.
                    if (fileAddress != null) {

                        Uri uri = Uri.parse(fileAddress);
                        final Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "video/*");
                        UiUtils.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    activity.startActivity(intent);
                                } catch (ActivityNotFoundException anfe) {
                                    Log.w(TAG, "Activity not found for " + fileAddress);
                                    AppLogger.reportException(anfe);
                                    DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_error_dialog_title), activity.getString(R.string.no_application_available_error_dialog_message_start, fileAddress));
                                }
                            }
                        });
                    } else {
                        DialogUtils.showErrorDialogRes(activity, R.string.generic_error_dialog_title, R.string.unable_to_get_file_address_error_dialog_message);
                    }
                } catch (ServerException e) {
                    DialogUtils.showErrorDialog(activity, activity.getString(R.string.generic_error_dialog_title), e.getMessage());
                }
            }

        };
        launch.setDaemon(true);
        // The Thread object is handed to executor2 as a Runnable, so its run method executes on an
        // executor worker thread.
        DCastApplication.getExecutor2().execute(launch);
    }

    /**
     * Wraps the request in a PlayThread, which resolves the file URL and posts
     * PreparePlaybackRunnable to the main thread. This is the last step of the chain that play
     * starts.
     */
    private void playFile(BaseActivity activity, MediaEntry file, long startPosition, boolean asLiveStream, boolean routeThroughPhone, boolean convertToTS) {
        Thread playThread = new PlayThread(this, "playvideo", file, activity, routeThroughPhone, convertToTS, asLiveStream, startPosition);
        playThread.setDaemon(true);
        // As in launchInExternalApp, the PlayThread's run method executes on an executor2 worker.
        DCastApplication.getExecutor2().execute(playThread);
    }

    /**
     * Looks up the MIME type from the address's extension through MediaUtils. If the lookup fails
     * for a non-null address, any ".m3u8" in the address, even in a query string, gives
     * application/x-mpegurl, and anything else is treated as video/mp4. For example,
     * ".../stream?f=a.m3u8&t=1" gets the HLS type. A null address returns the lookup result
     * unchanged.
     */
    @NonNull
    final String getMimeType(String fileAddress) {
        String fileExt = FileUtils.getExtension(fileAddress);
        String mime = MediaUtils.getMimeType(fileExt);

        if (mime == null && fileAddress != null) {
            if (fileAddress.toLowerCase().contains(".m3u8")) {
                mime = "application/x-mpegurl";
            } else {
                mime = "video/mp4";
            }
        }
        return mime;
    }

    /**
     * Sends castControl a JSON channel message with a single boolean field carrying asLiveStream.
     * PreparePlaybackRunnable.startPlayback calls this only for cast devices and before playMedia.
     * Send errors are logged and reported but not retried.
     */
    void sendLiveStreamMessage(final boolean asLiveStream) {
        JSONObject jso = new JSONObject();
        try {
            jso.put("liveStreamInfinityStart", asLiveStream);
            castControl.sendChannelMessage(jso.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Log.i(TAG, "Send message " + object);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(TAG, "Error sending message  " + error, error);
                    AppLogger.reportException(new Exception("Error sending live stream message", error));
                }
            });
        } catch (JSONException e) {
            Log.w(TAG, "Unable to send live stream message " + asLiveStream, e);
        }
    }

    /**
     * Casts an arbitrary URL by wrapping it in an anonymous MediaEntry and calling play with every
     * flag false. A file: URL becomes a FileStreamServlet URL for the local file, with its length
     * and modification time filled in; any other URL keeps -1 for both. When proxy is set, the
     * address is decoded and rewritten into a ProxyUrlBuilder URL. A failed step is logged and
     * reported, and the previous address is kept.
     */
    public void playUrl(final BaseActivity activity, final String url, boolean proxy) {

        Log.i(TAG, "Going to play from url " + url);
        final String originalURL = url;

        long length = -1;
        long lastMod = -1;

        String toPlay = url;
        boolean localFile = false;
        try {
            URL u = new URL(url);
            String protocol = u.getProtocol();
            if ("file".equals(protocol.toLowerCase())) {
                String path = u.getPath();
                // The path is percent-decoded so that "My%20Movie.mp4" maps to the real file "My
                // Movie.mp4".
                path = URLDecoder.decode(path, "UTF-8");
                File file = new File(path);
                toPlay = FileStreamServlet.buildFileUrl(new LocalFile(file, LocalFileServer.getInstance(), null));
                length = file.length();
                lastMod = file.lastModified();
                localFile = true;
            }
        } catch (Throwable th) {
            Log.w(TAG, "Error checking url protocol.", th);
            AppLogger.reportException(th);
        }

        if (proxy) {
            try {
                toPlay = URLDecoder.decode(toPlay, "UTF-8");
                toPlay = ProxyUrlBuilder.buildProxyUrl(toPlay);
            } catch (Throwable e) {
                Log.w(TAG, "Error generating proxy url", e);
                AppLogger.reportException(e);
            }
        }

        final String fturl = toPlay;
        final boolean finalLocalFile = localFile;
        // The anonymous entry answers from the captured values. getFileUrl returns the servlet or
        // proxied address, getPlaybackUrl returns the URL as given, and isVideo is true only for
        // local files. isSupported is always true, the metadata title comes from a string
        // resource, and the thumbnail is a favicon lookup on the original URL's host.
        final MediaEntry fake = new MediaEntry(null, null, originalURL, toPlay, lastMod, length, false) {

            @Override
            public String getFileUrl() {
                return fturl;
            }

            @Override
            public boolean isVideo() {
                return finalLocalFile;
            }

            @Override
            public boolean isAudio() {
                return fturl.startsWith(ProxyServer.getLanUrl());
            }

            @Override
            public String getPlaybackUrl() {
                return originalURL;
            }

            @Override
            public ShowMovieInfo getMetadata() {
                ShowMovieInfo movieInfo = new ShowMovieInfo(activity.getString(R.string.title_for_movies_shared_for_server_cast_to_proxy));
                return movieInfo;
            }

            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getThumbnailUrl() {
                return "http://www.google.com/s2/favicons?domain=" + Uri.parse(originalURL).getHost();
            }
        };
        // play's catch block shows a Toast directly, so play is run on the UI thread here.
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                play(activity, fake, false, false, false);

            }
        });
    }

    /**
     * Can be called from any thread, because the dismissal is posted to the UI thread.
     */
    public synchronized void hideLoadingDialogLater() {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
            }
        });
    }

    /**
     * The field is cleared only after dismiss succeeds, which lets a later createLoadingDialog
     * build a new dialog. If dismiss throws a RuntimeException, it is logged and reported and the
     * reference is kept.
     */
    private synchronized void hideLoadingDialog() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (RuntimeException re) {
                Log.w(TAG, "Hiding dialog error", re);
                AppLogger.reportException(re);
            }
        }
    }

    /**
     * Creation is posted to the UI thread. createLoadingDialog does nothing while a loading dialog
     * already exists, so repeated calls keep a single dialog.
     */
    public synchronized void showLoadingDialog(final BaseActivity activity) {
        UiUtils.postToUiThread(new Runnable() {
            @Override
            public void run() {
                createLoadingDialog(activity);
            }
        });
    }

    /**
     * A dialog is built whenever none exists, but it is shown only while the activity is alive.
     */
    private synchronized void createLoadingDialog(Activity activity) {
        if (loadingDialog == null) {
            try {
                loadingDialog =
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(
                                activity).title(R.string.loading_video_title)
                                .content(R.string.please_wait_loading_video_message)
                                .progress(true, 0).build();
                if (UiUtils.isActivityAlive(activity)) {
                    loadingDialog.show();
                }
                //Just to make sure we dont' leave this dialog up
                UiUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            hideLoadingDialog();
                        }
                    }
                }, 15000);
            } catch (RuntimeException re) {
                Log.w(TAG, "Unable to show loading dialog", re);
                AppLogger.reportException(re);
            }
        }
    }

    /**
     * Entry point for casting a MediaEntry. With no device connected, it offers cancel, local
     * playback or connecting. With a device that can seek or start and a file whose duration is
     * known, it offers the resume dialog; otherwise it starts from position 0 without asking. Any
     * Throwable is logged and reported and a Toast is shown.
     */
    public void play(final BaseActivity activity, final MediaEntry file, final boolean asLiveStream, final boolean routeThroughPhone, final boolean convertToTS) {
        try {

            if (castControl.isConnected()) {
                if (castControl.canSeekOrStart() && MediaHelper.isDurationKnown(file)) {
                    UiUtils.postToUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResumeDialog(activity, file, asLiveStream, routeThroughPhone, convertToTS);
                        }
                    });

                } else {
                    convertAndPlay(activity, file, 0, asLiveStream, routeThroughPhone, convertToTS);
                }
            } else {
                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDeviceNotConnectedDialog(activity, file, asLiveStream, routeThroughPhone, convertToTS);
                    }
                });
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Error showing play dialogs", throwable);
            AppLogger.reportException(throwable);
            Toast.makeText(activity, R.string.error_playing_video_toast_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The connect path adds a one-shot MediaEventListener and then calls activity.connectToDevice
     * with the file wrapped in a FilePayload. Of the listener's callbacks, only
     * onDeviceConnectAttempt does any work: it removes the listener and calls play again with the
     * payload's file and the same flags.
     */
    private void showDeviceNotConnectedDialog(final BaseActivity activity, final MediaEntry file, final boolean asLiveStream, final boolean routeThroughPhone, final boolean convertToTS) {
        com.afollestad.materialdialogs.AlertDialogWrapper.Builder dialogBuilder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity)
                .autoDismiss(true)
                .setTitle(R.string.device_not_connected_title)
                .setMessage(R.string.device_not_connected_message)
                .setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNeutralButton(R.string.play_on_this_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        launchInExternalApp(activity, file);
                    }
                })
                .setPositiveButton(R.string.connect_to_device, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        connectToDevice();
                    }

                    private void connectToDevice() {
                        MediaEventListener consumer = new MediaEventListener() {
                            @Override
                            public void onMediaInfoChanged(MediaInfo mediaInfo) {

                            }

                            @Override
                            public void onMediaEvent(MediaInfo mediaInfo, long position, long duration, int code, Object payload, int count) {

                            }

                            @Override
                            public void onDeviceConnectAttempt(ConnectableDevice device, CastSessionManager.PlaybackPayload connectPayLoad) {
                                // Removing the listener first keeps a later connection attempt
                                // from starting the same file again.
                                castControl.removeConsumer(this);
                                // An attempt that carries another payload type, or none, only
                                // removes the listener.
                                if (connectPayLoad != null && connectPayLoad instanceof FilePayload) {
                                    play(activity, ((FilePayload) connectPayLoad).getFile(),
                                            asLiveStream, routeThroughPhone, convertToTS);
                                }
                            }

                            @Override
                            public void onDeviceConnected(ConnectableDevice device) {

                            }

                            @Override
                            public void onPlayStateChanged(MediaControl.PlayStateStatus playState) {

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
                            public void onPositionChanged(Long newPosition) {

                            }
                        };
                        // Registered before connectToDevice is called, so an attempt reported from
                        // that call is still received.
                        castControl.addConsumer(consumer);
                        activity.connectToDevice(new FilePayload(file));
                    }
                });
        if (UiUtils.isActivityAlive(activity)) {
            dialogBuilder.show();
        }
    }

    /**
     * Offers three choices: start over from 0, cancel, or a play button in the custom layout that
     * resumes at the stored position. The stored position and duration are read once when the
     * dialog is built, and the resume button uses those captured values.
     */
    private void showResumeDialog(final BaseActivity activity, final MediaEntry file, final boolean asLiveStream, final boolean routeThroughPhone, final boolean convertToTS) {
        final long lastPlayedStartPosition = file.getPlaybackPosition();
        final long lastPlayedDuration = file.getDuration();
        com.afollestad.materialdialogs.MaterialDialog.Builder builder = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).canceledOnTouchOutside(true)
                .title(R.string.resume_title)
                .positiveText(R.string.start_over)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        dialog.dismiss();
                        convertAndPlay(activity, file, 0, asLiveStream, routeThroughPhone, convertToTS);
                    }
                })
                .negativeText(R.string.cancel_dialog_button)
                .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        dialog.dismiss();
                    }
                });

        View resumeLayout = activity.getLayoutInflater().inflate(R.layout.playback_resume_dialog, null);
        builder.customView(resumeLayout, false);

        View playButton = resumeLayout.findViewById(R.id.last_played_play_button);


        TextView progressLabel = (TextView) resumeLayout.findViewById(R.id.last_played_progress_label);
        MaterialProgressBar progressBar = (MaterialProgressBar) resumeLayout.findViewById(R.id.last_played_progress_bar);
        // Percentage of the stored position within the stored duration, computed in long before
        // the int cast. For example, 30000 of 120000 gives 25.
        progressBar.setProgress((int) (100 * lastPlayedStartPosition / lastPlayedDuration));
        progressLabel.setText(activity.getString(R.string.played_progress_video_list_item, DateTimeUtils.formatTimestamp(lastPlayedStartPosition), DateTimeUtils.formatTimestamp(lastPlayedDuration)));

        // Only one resume dialog is shown at a time. A request while one is showing builds the
        // views but shows nothing, and the dismiss listener clears the field so the next request
        // can show a dialog again.
        boolean showDialog = resumeDialog == null || !resumeDialog.isShowing();

        if (UiUtils.isActivityAlive(activity) && showDialog) {
            resumeDialog = builder.build();
            resumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resumeDialog = null;
                }
            });
            // The play button dismisses the dialog and then resumes at the position captured when
            // the dialog was built.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismissDialog(resumeDialog);
                    convertAndPlay(activity, file, lastPlayedStartPosition, asLiveStream, routeThroughPhone, convertToTS);
                }
            });
            if (UiUtils.isActivityAlive(activity)) {
                resumeDialog.show();
            }
        }
    }

    /**
     * Resolves the address and MIME type on a new daemon thread, then decides on the UI thread how
     * to play. A forced conversion routes through the phone and converts to TS. An HLS stream
     * whose extension castControl cannot play asks the user through ConvertDialogHelper. Anything
     * else plays unconverted with the caller's routing flag. A ServerException leaves the address
     * and MIME type null, and the decision continues with those values.
     */
    private void convertAndPlay(final BaseActivity activity, final MediaEntry file, final long position, final boolean asLiveStream, final boolean routeThroughPhone, final boolean convertToTS) {
        Thread thread = new Thread("convert-ts") {
            @Override
            public void run() {
                super.run();
                String streamFileAddress = null;
                String mime = null;
                try {
                    streamFileAddress = file.getFileUrl();
                    mime = getMimeType(streamFileAddress);
                } catch (ServerException e) {
                    AppLogger.reportException(e);
                    Log.w(TAG, e);
                }

                final String finalStreamFileAddress = streamFileAddress;
                final String finalMimeType = mime;

                UiUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {


                        String ext = FileUtils.getExtension(finalStreamFileAddress);

                        // When the MIME type says HLS, the extension is forced to "m3u8". This
                        // makes the capability check ask about HLS even for an address that has no
                        // m3u8 extension.
                        final boolean m3u8 = isM3u8Mime(ext, finalMimeType);
                        if (m3u8 && (ext == null || !"m3u8".equals(ext))) {
                            ext = "m3u8";
                        }

                        // A forced conversion ignores the caller's routing flag and always routes
                        // through the phone.
                        if (convertToTS) {
                            prepareAndPlay(activity, file, position, asLiveStream, true, true);
                        } else if (!castControl.canPlayFileExtension(ext) && m3u8) {
                            ConvertDialogHelper.checkConvertPreference(activity, new PlayDecisionListener() {
                                @Override
                                public void onConvert() {
                                    prepareAndPlay(activity, file, position, asLiveStream, true, true);
                                }

                                @Override
                                public void onDontConvert() {
                                    prepareAndPlay(activity, file, position, asLiveStream, routeThroughPhone, false);

                                }
                            });
                        } else {
                            prepareAndPlay(activity, file, position, asLiveStream, routeThroughPhone, false);
                        }
                    }
                });
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns true if the MIME type starts with either HLS prefix, compared case-insensitively, or
     * if the extension ends in m3u8. A null MIME type returns false even when the extension is
     * m3u8.
     */
    private boolean isM3u8Mime(String ext, String finalMimeType) {
        return finalMimeType != null &&
                (finalMimeType.toLowerCase().startsWith("application/x-mpegurl") ||
                        finalMimeType.toLowerCase().startsWith("application/vnd.apple.mpegurl") ||
                        (ext != null && ext.toLowerCase().endsWith("m3u8")));
    }

    /**
     * Runs a live-stream probe only when the request is not already marked live and the
     * live-stream check setting is on. In that case, on DCastApplication.executor, an HLS address
     * going to a cast device or to TS conversion is probed: an analyzing dialog is shown, the
     * playlist URL is routed through the proxy unless it already starts with
     * ProxyUrlBuilder.getCookieManager(), and HlsStreamer.isLiveUrl replaces asLiveStream. An
     * IOException keeps the caller's flag. Every other case goes straight to playOnDevice.
     */
    private void prepareAndPlay(final BaseActivity activity, final MediaEntry file, final long position, final boolean asLiveStream, final boolean routeThroughPhone, final boolean convertToTS) {
        if (!asLiveStream && AppSettings.isCheckLiveStream()) {
            // Read on the calling thread before the task is queued, so the probe uses the device
            // type at request time.
            final boolean isCastDevice = castControl.isCastDevice();
            DCastApplication.executor.execute(new Runnable() {
                @Override
                public void run() {
                    String streamFileAddress = null;
                    String mime = null;
                    try {
                        streamFileAddress = file.getFileUrl();
                        mime = getMimeType(streamFileAddress);
                    } catch (ServerException e) {
                        AppLogger.reportException(e);
                        Log.w(TAG, e);
                    }
                    String ext = FileUtils.getExtension(streamFileAddress);
                    final String ftStreamFileAddress = streamFileAddress;

                    // Other formats, and HLS going to a device that is neither a cast device nor
                    // converting, keep the caller's live flag.
                    if (isM3u8Mime(ext, mime) && (isCastDevice || convertToTS)) {
                        UiUtils.postToUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any earlier analyzing dialog is dismissed before the shared
                                // field is replaced, so only the newest dialog is referenced.
                                DialogUtils.dismissDialog(analyzingDialog);
                                if (UiUtils.isActivityAlive(activity)) {
                                    try {
                                        analyzingDialog = new com.afollestad.materialdialogs.MaterialDialog.Builder(activity)
                                                .title(R.string.analyzing_video_dialog_title)
                                                .content(R.string.please_wait)
                                                .progress(true, 0)
                                                .show();
                                    } catch (com.afollestad.materialdialogs.MaterialDialog.DialogException ex) {
                                        Log.w(TAG, ex);
                                    }
                                }
                            }
                        });

                        try {
                            String anatyzeURL = ftStreamFileAddress;
                            if (!ftStreamFileAddress.startsWith(ProxyUrlBuilder.getCookieManager())) {
                                anatyzeURL = ProxyUrlBuilder.buildProxyUrl(ftStreamFileAddress);
                            }
                            final boolean realLiveM3u8 = HlsStreamer.isLiveUrl(anatyzeURL);
                            //Play as live stream when the playlist turns out to be live
                            playOnDevice(activity, file, position, realLiveM3u8, routeThroughPhone, convertToTS);

                        } catch (IOException e) {
                            Log.w(TAG, e);
                            playOnDevice(activity, file, position, asLiveStream, routeThroughPhone, convertToTS);
                        } finally {
                            // Posted from finally, so the analyzing dialog is closed after both a
                            // successful probe and an IOException.
                            UiUtils.postToUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.dismissDialog(analyzingDialog);
                                }
                            });
                        }
                    } else {
                        playOnDevice(activity, file, position, asLiveStream, routeThroughPhone, convertToTS);
                    }
                }
            });
        } else {
            playOnDevice(activity, file, position, asLiveStream, routeThroughPhone, convertToTS);
        }
    }

    /**
     * Shows the loading dialog and then starts the PlayThread through the singleton's playFile.
     */
    private void playOnDevice(BaseActivity activity, final MediaEntry file, final long position, boolean asLiveStream, boolean routeThroughPhone, boolean convertToTS) {
        showLoadingDialog(activity);
        PlaybackManager.getInstance().playFile(activity, file, position, asLiveStream, routeThroughPhone, convertToTS);
    }

    /**
     * Shared between the show and dismiss steps in prepareAndPlay; both steps run in runnables
     * posted to the UI thread.
     */
    private com.afollestad.materialdialogs.MaterialDialog analyzingDialog;

    /**
     * Hides the loading dialog, then chooses a recovery based on the URL. A URL that already
     * starts with ProxyUrlBuilder.getCookieManager() is reported as a failure with the error code
     * and payload and is not proxied again. Any other URL is retried through the proxy straight
     * away when the auto-proxy setting is on, or after the user agrees in a dialog.
     */
    public void onPlaybackError(final BaseActivity activity, final MediaInfo info, final long position, final long duration, final int code, Object playbackErrorPayload, final int retryCount) {
        PlaybackManager.getInstance().hideLoadingDialogLater();

        final String url = info.getUrl();
        if (url.startsWith(ProxyUrlBuilder.getCookieManager())) {
            DialogUtils.showErrorDialog(activity, activity.getString(R.string.video_playback_failure_title), activity.getString(R.string.video_playback_failure_message_start) + " (" + code + ") - " + playbackErrorPayload);
        } else {
            UiUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isAutoProxy()) {
                        playThroughProxy(url, info, activity, position, duration, retryCount);
                    } else {
                        com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(activity);
                        builder.setTitle(activity.getString(R.string.video_playback_failure_title)).setMessage(activity.getString(R.string.video_playback_failure_dialog_question)).autoDismiss(true)
                                .setNegativeButton(activity.getString(R.string.close_dialog_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(activity.getString(R.string.yes_use_the_phone_as_proxy_dialog_button), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        playThroughProxy(url, info, activity, position, duration, retryCount);
                                    }
                                });
                        Dialog alert = builder.create();
                        if (UiUtils.isActivityAlive(activity)) {
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Rewrites the URL inside the same MediaInfo, so its other fields carry over, then replays
     * from the given position with retryCount raised by one. For example, a failure with
     * retryCount 0 replays with 1.
     */
    private void playThroughProxy(String url, MediaInfo info, BaseActivity activity, long position, long duration, int retryCount) {
        String newURL = ProxyUrlBuilder.buildProxyUrl(url);
        info.setUrl(newURL);
        showLoadingDialog(activity);
        castControl.playMedia(info, position, duration, retryCount + 1);
    }
}
