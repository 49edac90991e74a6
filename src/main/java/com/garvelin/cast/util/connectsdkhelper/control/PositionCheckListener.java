/*
 * Second step of a delayed seek: checks the position reported after SeekListener found the media
 * playing.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;

class PositionCheckListener implements MediaControl.PositionListener {
    final SeekListener seekListener;

    PositionCheckListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public void onSuccess(Object object) {
        handlePosition((Long)object);
    }

    public void handlePosition(Long position) {
        // Positions up to 500 ms, like a failed fetch, schedule another attempt through the
        // SeekListener instead of seeking.
        if (position > 500) {
            //Playback has started, seek now
            seekListener.sessionManager.seekAndRefresh(seekListener.position);
        } else {
            seekListener.retrySeek();
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        seekListener.retrySeek();
    }
}
