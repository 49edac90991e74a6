/*
 * Opens the subtitle dialog for the prepared MediaInfo with a SubtitleSelectListener, which reads
 * back this object's info and PreparePlaybackRunnable to finish playback.
 */
package com.garvelin.cast.dcasu.playback;

import com.connectsdk.core.MediaInfo;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.SubtitleManager;

class SubtitleSelectRunnable implements Runnable {
    final PreparePlaybackRunnable preparePlaybackRunnable;
    final MediaInfo info;

    SubtitleSelectRunnable(PreparePlaybackRunnable preparePlaybackRunnable, MediaInfo info) {
        this.preparePlaybackRunnable = preparePlaybackRunnable;
        this.info = info;
    }

    @Override
    public void run() {
        SubtitleManager.getInstance().createSubtitlesDialog(preparePlaybackRunnable.playThread.activity, new SubtitleSelectListener(this));
    }
}
