/*
 * One attempt of a seek that must wait until the cast media plays: the play state is checked, then
 * PositionCheckListener checks the position, and any not-ready result re-posts the attempt after
 * 300 ms.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.android.utils.UiUtils;

class SeekListener implements MediaControl.PlayStateListener {
    final CastSessionManager sessionManager;
    final int position;
    /**
     * Attempt number; SeekRetryRunnable gives up once it exceeds 100.
     */
    final int count;

    SeekListener(CastSessionManager sessionManager, int position, int count) {
        this.sessionManager = sessionManager;
        this.position = position;
        this.count = count;
    }

    @Override
    public void onSuccess(Object object) {
        handlePlayState((MediaControl.PlayStateStatus) object);
    }

    public void handlePlayState (MediaControl.PlayStateStatus state) {
        if (sessionManager.isPlayingState(state)) {
            sessionManager.fetchPosition(new PositionCheckListener(this));
        } else {
            //We retry after a small period
            retrySeek();
        }
    }

    final void retrySeek() {
        UiUtils.getMainHandler().postDelayed(new SeekRetryRunnable(this), 300);
    }

    /**
     * An error from the play-state request schedules no retry, so the seek chain ends silently
     * here.
     */
    @Override
    public void onError(ServiceCommandError error) {
        //Do nothing at this time
    }
}
