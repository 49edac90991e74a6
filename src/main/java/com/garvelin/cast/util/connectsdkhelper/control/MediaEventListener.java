/*
 * Callback contract through which the cast session reports media, connection, pairing, play-state
 * and position changes to its consumers. In this document PhoneAudioPlayer registers an
 * implementation that reacts only to onPlayStateChanged, mirroring Playing and Paused onto its
 * local player, and leaves every other callback empty.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;

/**
 * Gets notified when things happen around the media session
 */
public interface MediaEventListener {
	public void onMediaInfoChanged(MediaInfo mediaInfo);
    public void onMediaEvent (MediaInfo mediaInfo, long newPosition, long duration, int errorId, Object errorMessage, int count);

	public void onDeviceConnected(ConnectableDevice connectedDevice);
	public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);
	public void onDeviceConnectAttempt (ConnectableDevice device, CastSessionManager.PlaybackPayload connectPayLoad);
	public void onPlayStateChanged(MediaControl.PlayStateStatus state);
	public void onPositionChanged(Long position);
	public void onSessionEnded();
	public void onSessionStopped();
	public void onPlaybackFinished();
}
