/*
 * Shows the generic play-error dialog with the exception's message for failures caught in
 * PlayThread.run, using that PlayThread's activity.
 */
package com.garvelin.cast.dcasu.playback;

import com.garvelin.android.utils.DialogUtils;
import com.garvelin.cast.dcasu.R;

class ShowPlayErrorRunnable implements Runnable {
    final PlayThread playThread;
    final Throwable exe;

    ShowPlayErrorRunnable(PlayThread playThread, Throwable exe) {
        this.playThread = playThread;
        this.exe = exe;
    }

    @Override
    public void run() {
        DialogUtils.showErrorDialog(playThread.activity, playThread.activity.getString(R.string.generic_error_dialog_title), playThread.activity.getString(R.string.unable_to_play_media_error_dialog_message_start, exe.getMessage()));
    }
}
