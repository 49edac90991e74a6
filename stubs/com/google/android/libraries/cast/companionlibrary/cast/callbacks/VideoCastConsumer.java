// Stand-in for the Cast Companion Library's VideoCastConsumer (CCL 2.x, not served by any
// registry): the events VideoCastManager reports, on the main thread.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;

/**
 * Declares only these callbacks, while the library's VideoCastConsumer also has others, such as
 * onApplicationConnectionFailed.
 */
public interface VideoCastConsumer {

    void onConnected();

    void onDisconnected();

    void onDisconnectionReason(int reason);

    void onConnectionFailed(ConnectionResult result);

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onCastAvailabilityChanged(boolean castPresent);

    void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo info);

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onVolumeChanged(double value, boolean isMute);

    void onRemoteMediaPlayerMetadataUpdated();

    void onRemoteMediaPlayerStatusUpdated();

    void onMediaLoadResult(int statusCode);

    void onDataMessageSendFailed(int errorCode);

    void onDataMessageReceived(String message);
}
