/*
 * Resolves a MediaEntry's file URL off the main thread, then posts PreparePlaybackRunnable to the
 * main handler, which builds the cast request and starts it. The constructor's flags and start
 * position are stored in package-visible fields that PreparePlaybackRunnable and the subtitle
 * classes read later. A failure while resolving is logged, reported and shown as an error dialog
 * through ShowPlayErrorRunnable.
 */
package com.garvelin.cast.dcasu.playback;

import android.os.Handler;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.android.utils.UiUtils;
import com.garvelin.cast.dcasu.server.MediaEntry;
import com.garvelin.cast.dcasu.ui.BaseActivity;

class PlayThread extends Thread {

    final PlaybackManager playbackManager;
    final MediaEntry file;
    final BaseActivity activity;
    final boolean routeThroughPhone, convertToTS, asLiveStream;
    final long position;

    PlayThread(PlaybackManager playbackManager, String name, MediaEntry file, BaseActivity activity, boolean routeThroughPhone,
               boolean convertToTS, boolean asLiveStream, long position) {
        super(name);
        this.playbackManager = playbackManager;
        this.file = file;
        this.activity = activity;
        this.routeThroughPhone = routeThroughPhone;
        this.convertToTS = convertToTS;
        this.asLiveStream = asLiveStream;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            // getFileUrl may throw ServerException. The Throwable handler below catches it, and in
            // that case no PreparePlaybackRunnable is posted.
            String fileAddress = file.getFileUrl();
            Handler handler = UiUtils.getMainHandler();
            PreparePlaybackRunnable preparePlaybackRunnable = new PreparePlaybackRunnable(this, fileAddress);
            handler.post(preparePlaybackRunnable);

        } catch (final Throwable exe) {
            Log.w(PlaybackManager.TAG, "Error playing media ", exe);
            AppLogger.reportException(exe);
            UiUtils.runNowOrPost(new ShowPlayErrorRunnable(this, exe));
        }

    }
}
