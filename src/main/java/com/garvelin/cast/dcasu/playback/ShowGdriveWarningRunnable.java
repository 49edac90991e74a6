/*
 * Shows the Drive warning dialog, using the activity held by the originating PlayThread;
 * PreparePlaybackRunnable runs it through UiUtils.runNowOrPost.
 */
package com.garvelin.cast.dcasu.playback;

import com.garvelin.android.utils.DialogUtils;
import com.garvelin.cast.dcasu.R;

class ShowGdriveWarningRunnable implements Runnable {
    final PreparePlaybackRunnable preparePlaybackRunnable;

    ShowGdriveWarningRunnable(PreparePlaybackRunnable preparePlaybackRunnable) {
        this.preparePlaybackRunnable = preparePlaybackRunnable;
    }

    @Override
    public void run() {
        DialogUtils.showErrorDialogRes(preparePlaybackRunnable.playThread.activity, R.string.generic_warning_dialog_title, R.string.samsung_gdrive_warning_dialog_message);
    }
}
