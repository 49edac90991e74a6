/*
 * Runs on the main thread after PlayThread has resolved the file address, and turns the MediaEntry
 * into a ServerFileMediaInfo that castControl can play. It picks one artwork image, warns about
 * Drive files on a connected cast device, can wrap the address in the phone proxy and then in a TS
 * conversion URL, and either asks for subtitles through SubtitleSelectRunnable or starts playback
 * directly. startPlayback is the shared last step and is also called by SubtitleSelectListener.
 */
package com.garvelin.cast.dcasu.playback;

import android.net.Uri;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.DialogUtils;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.android.utils.proxy.ProxyServer;
import com.garvelin.android.utils.hls.HlsServlet;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.gdrive.DriveFile;
import com.garvelin.cast.dcasu.m3u.M3uFileEntry;
import com.garvelin.cast.dcasu.servlet.ProxyUrlBuilder;

import java.util.ArrayList;
import java.util.List;

class PreparePlaybackRunnable implements Runnable {

    final PlayThread playThread;
    final String fileAddress;

    PreparePlaybackRunnable(PlayThread playThread, String fileAddress) {
        this.playThread = playThread;
        this.fileAddress = fileAddress;
    }

    @Override
    public void run() {
        try {
            AppDatabase.MediaImage mediaImage = playThread.file.getMediaInfo();
            String poster = playThread.file.getPosterUrl();
            // Artwork from the stored media info takes precedence over the entry's poster URL.
            if (mediaImage != null) {
                poster = mediaImage.getImageURL();
            }
            List<ImageInfo> images = new ArrayList<>();
            // Exactly one image is always added: the poster, else the thumbnail, else a favicon
            // lookup for the file URL's host.
            if (poster != null) {
                images.add(new ImageInfo(poster));
            } else if (playThread.file.getThumbnailUrl() != null) {
                images.add(new ImageInfo(playThread.file.getThumbnailUrl()));
            } else {
                images.add(new ImageInfo("https://www.google.com/s2/favicons?domain=" + (fileAddress == null ? null : Uri.parse(fileAddress).getHost())));
            }
            if (fileAddress != null) {
                String mime = playThread.playbackManager.getMimeType(fileAddress);

                if (PlaybackManager.castControl.isCastDeviceConnected() && playThread.file instanceof DriveFile) {
                    UiUtils.runNowOrPost(new ShowGdriveWarningRunnable(this));
                }
                String proxiedAddress = fileAddress;

                // Proxying is skipped for an address already served by ProxyServer, so it is not
                // wrapped twice. If wrapping fails, the unproxied address is kept.
                if ((AppSettings.isAlwaysProxy() || playThread.routeThroughPhone) && !proxiedAddress.startsWith(ProxyServer.getServerUrl())) {
                    try {
                        proxiedAddress = ProxyUrlBuilder.buildProxyUrl(proxiedAddress);
                    } catch (Throwable e1) {
                        Log.w(PlaybackManager.TAG, "Error generating proxy url", e1);
                        AppLogger.reportException(e1);
                    }
                }

                // Conversion wraps the address after proxying, so for a routed file the TS URL is
                // built from the proxy URL. The MIME type is then set to video/MP2T.
                if (playThread.convertToTS) {
                    proxiedAddress = HlsServlet.generateTsUrl(proxiedAddress, playThread.asLiveStream);
                    mime = "video/MP2T";
                }

                MediaInfo mediaInfo = playThread.playbackManager.new ServerFileMediaInfo(playThread.file, proxiedAddress, mime, playThread.file.getMetadata().getTitle(), playThread.file.getMetadata().getSeasonEpisodeLabel(),
                        images);

                // M3uFileEntry files never get the subtitle prompt, even when the setting and the
                // device allow it.
                if (AppSettings.isPromptSubtitles() && PlaybackManager.castControl.canShowSubtitles() && !(playThread.file instanceof M3uFileEntry)) {
                    UiUtils.runNowOrPost(new SubtitleSelectRunnable(this, mediaInfo));
                } else {
                    startPlayback(mediaInfo, playThread.asLiveStream);
                }
            } else {

                DialogUtils.showErrorDialogRes(playThread.activity, R.string.generic_error_dialog_title, R.string.unable_to_get_file_address_error_dialog_message);
            }
        } catch (Throwable exe) {
            Log.w(PlaybackManager.TAG, "Error playing media ", exe);
            AppLogger.reportException(exe);
            DialogUtils.showErrorDialog(playThread.activity, playThread.activity.getString(R.string.generic_error_dialog_title), playThread.activity.getString(R.string.unable_to_play_media_error_dialog_message_start, exe.getMessage()));
        }
    }

    /**
     * The live-stream message is sent before playMedia, and only for cast devices. Playback starts
     * at the PlayThread's position with the entry's duration and a retry count of 0, which
     * playThroughProxy later raises.
     */
    public void startPlayback(MediaInfo mediaInfo, boolean asLiveStream) {
        if (PlaybackManager.castControl.isCastDevice()) {
            playThread.playbackManager.sendLiveStreamMessage(asLiveStream);
        }
        PlaybackManager.castControl.playMedia(mediaInfo, playThread.position, playThread.file.getDuration(), 0);
        playThread.activity.getDCastApplication().onFileCasted(playThread.file);
    }
}
