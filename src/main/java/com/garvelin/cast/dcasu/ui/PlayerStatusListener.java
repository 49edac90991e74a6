/*
 * Saves the playback position as the cast session reports changes, through PlaybackManager's
 * static save methods. The current media is read from the shared CastSessionManager instance
 * fetched in the constructor. Media changes, play-state changes and a stopped session each ask
 * PlaybackManager to save the current position. Position ticks save the reported position only for
 * server-file media, and the remaining callbacks do nothing.
 */
package com.garvelin.cast.dcasu.ui;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.garvelin.cast.dcasu.playback.PlaybackManager;
import com.garvelin.cast.util.connectsdkhelper.control.CastSessionManager;
import com.garvelin.cast.util.connectsdkhelper.control.MediaEventListener;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

class PlayerStatusListener implements MediaEventListener {
    private static final String TAG = PlayerStatusListener.class.getName();
    private CastSessionManager mediaController;

    PlayerStatusListener() {
        // Passes a null CastPlayerListener, so this only fetches the shared session manager and
        // registers no player listener with it.
        mediaController = CastSessionManager.getInstance((CastPlayerListener) null);
    }

    @Override
    public void onMediaInfoChanged(MediaInfo mediaInfo) {
        // A null play state is passed here, as in onSessionStopped; only onPlayStateChanged passes
        // a real state.
        PlaybackManager.saveCurrentPosition(null);
    }

    @Override
    public void onMediaEvent(MediaInfo currentMedia, long position, long duration, int what,
                             Object extra, int bufferPercent) {

    }

    @Override
    public void onDeviceConnectAttempt(ConnectableDevice device,
                                       CastSessionManager.PlaybackPayload connectPayLoad) {
    }

    @Override
    public void onDeviceConnected(ConnectableDevice device) {
    }

    @Override
    public void onPlayStateChanged(MediaControl.PlayStateStatus playState) {
        Log.i(TAG, "Player status update " + playState + " for media " +
                mediaController.getMediaInfo());
        PlaybackManager.saveCurrentPosition(playState);
    }

    @Override
    public void onPlaybackFinished() {
    }

    @Override
    public void onPositionChanged(Long position) {
        MediaInfo currentMediaInfo = mediaController.getMediaInfo();
        // Positions are saved only for ServerFileMediaInfo. When no media is loaded, or the media
        // is any other MediaInfo type, the update is dropped.
        if (currentMediaInfo != null && currentMediaInfo instanceof PlaybackManager.ServerFileMediaInfo) {
            PlaybackManager.savePosition(position,
                    (PlaybackManager.ServerFileMediaInfo) currentMediaInfo);
        }
    }

    @Override
    public void onSessionStopped() {
        PlaybackManager.saveCurrentPosition(null);
    }

    @Override
    public void onSessionEnded() {

    }

    @Override
    public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                  DeviceService.PairingType pairingType) {

    }
}
