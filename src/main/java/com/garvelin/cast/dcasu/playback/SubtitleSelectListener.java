/*
 * Receives the outcome of the subtitle dialog. Every selection or error ends by starting the same
 * MediaInfo through PreparePlaybackRunnable.startPlayback with the PlayThread's live flag.
 * Removing subtitles clears the subtitle info first, and an empty path keeps whatever subtitle
 * info is already set. A real path becomes a SubtitleServlet URL whose extension is chosen with
 * castControl, and that URL is set on the info before playback starts.
 */
package com.garvelin.cast.dcasu.playback;

import android.text.TextUtils;

import com.connectsdk.core.MediaInfo;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleManager;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleServlet;

class SubtitleSelectListener implements SubtitleManager.SubtitlesListener {
    final SubtitleSelectRunnable subtitleSelectRunnable;

    SubtitleSelectListener(SubtitleSelectRunnable subtitleSelectRunnable) {
        this.subtitleSelectRunnable = subtitleSelectRunnable;
    }

    @Override
    public void onSubtitleSelected(String language, String path, boolean removeSubtitles) {
        if (removeSubtitles) {
            // Cleared so that the device receives no subtitle track for this playback.
            subtitleSelectRunnable.info.setSubtitleInfo(null);
            subtitleSelectRunnable.preparePlaybackRunnable.startPlayback(subtitleSelectRunnable.info, subtitleSelectRunnable.preparePlaybackRunnable.playThread.asLiveStream);
        } else if (TextUtils.isEmpty(path)) {
            subtitleSelectRunnable.preparePlaybackRunnable.startPlayback(subtitleSelectRunnable.info, subtitleSelectRunnable.preparePlaybackRunnable.playThread.asLiveStream);
        } else {
            String subPath = SubtitleServlet.buildGeneratedSubtitleUrl(path, SubtitleServlet.getSubtitleExtension(path, PlaybackManager.castControl));
            PlaybackManager.castControl.setSubtitle(subtitleSelectRunnable.preparePlaybackRunnable.playThread.activity, subtitleSelectRunnable.info, subPath, language);
            subtitleSelectRunnable.preparePlaybackRunnable.startPlayback(subtitleSelectRunnable.info, subtitleSelectRunnable.preparePlaybackRunnable.playThread.asLiveStream);
        }
    }


    /**
     * Lets the subtitle dialog read the media being prepared.
     */
    @Override
    public MediaInfo getMediaInfo() {
        return subtitleSelectRunnable.info;
    }

    /**
     * A subtitle failure clears the subtitles and still plays the media. A failed download reports
     * from its worker thread, so playback is started on the UI thread.
     */
    @Override
    public void onError(Throwable error) {
        subtitleSelectRunnable.info.setSubtitleInfo(null);
        UiUtils.runNowOrPost(new Runnable() {
            @Override
            public void run() {
                subtitleSelectRunnable.preparePlaybackRunnable.startPlayback(subtitleSelectRunnable.info, subtitleSelectRunnable.preparePlaybackRunnable.playThread.asLiveStream);
            }
        });
    }
}
