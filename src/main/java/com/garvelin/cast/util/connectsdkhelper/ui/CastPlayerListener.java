/*
 * Defines what the host application must supply to the cast helper. It covers playback and media
 * state queries, device and playlist info, UI hooks such as dialogs, activity results and
 * buffering, and string and title helpers. ConnectDialogs reaches it by casting the Application
 * object, so the app's Application class is the implementor. OnCompleteListener callbacks are
 * attached and detached through the paired addListener and removeListener methods.
 */
package com.garvelin.cast.util.connectsdkhelper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.NamedPosition;

import java.util.List;

/**
 * Callers cast activity.getApplication() to this type, so an Application subclass that does not
 * implement it makes those casts throw ClassCastException.
 */
public interface CastPlayerListener extends AppLogger.AppDelegate {
    boolean isPlaying();

    long getDuration();

    long getPosition();

    boolean isMuted();

    boolean isSeekable();

    boolean isBuffering();

    boolean isLooping();

    boolean isShuffling();

    String getMediaTitle();

    String getMediaSubtitle();

    List<NamedPosition> getTracks();

    long getTotalSize();

    Drawable getIcon();

    boolean isCastable();

    boolean isRemoteControllable();

    int getVolume();

    void showDialog(Activity activity, String message, DialogInterface.OnDismissListener dissmissListner);

    void onMediaReady(MediaPlayer mediaPlayer, MediaInfo connectableDevice);

    void selectSubtitle(SubtitleInfo namedPosition);

    void seekTo(long progress);

    void addListener(OnCompleteListener mediaInfoCreatedListener);

    @Override
    void reportException(Throwable ex);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onBufferingStarted(Activity activity);

    void removeListener(OnCompleteListener mediaInfoCreatedListener);

    String resolveString(String stringId);

    Context getApplicationContext();

    /**
     * Both the argument and the result may be null, so callers must handle a null title coming
     * back.
     */
    @Nullable
    String sanitizeTitle(@Nullable String originalTitle);

    String formatName(String ip);

    boolean isReady();

    boolean isActive();

    void clearState();

    String getDeviceName();

    int getCurrentIndex();

    int getTotalCount();

    boolean hasNext();

    boolean hasPrevious();

    boolean isFullscreen();

    String getMimeType();

    /**
     * True when requests made by the app itself (e.g. subtitle downloads) go out directly,
     * without the system proxy.
     */
    boolean shouldBypassProxy();

    /**
     * One-method callback passed by instance to addListener and removeListener, so the same object
     * must be used for both calls.
     */
    interface OnCompleteListener {
        void onCompleted();
    }
}
