/*
 * Supplies the application object for Robolectric tests of the cast helper: an Application that is
 * also the CastPlayerListener. It registers itself with AppLogger when constructed. Every query
 * answers with a fixed value or hands back its own argument, and every callback does nothing, so
 * tests see the same player state each time.
 */
package com.garvelin.cast.util.connectsdkhelper;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.capability.MediaPlayer;
import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.util.connectsdkhelper.control.subtitle.NamedPosition;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** The host application the cast helper expects (ConnectDialogs casts the Application to CastPlayerListener). */
public class TestCastApp extends Application implements CastPlayerListener {
    /** Set before onCreate, as DCastApplication does: Robolectric builds the manifest's receivers first. */
    public TestCastApp() { AppLogger.setApp(this); }
    /**
     * Fixed player state: playing, seekable, castable and remote-controllable, while not muted,
     * buffering, looping or shuffling.
     */
    @Override public boolean isPlaying() { return true; }
    /**
     * Duration and position are both negative, so there is never a real length or offset for
     * callers to show.
     */
    @Override public long getDuration() { return -1; }
    @Override public long getPosition() { return -1; }
    @Override public boolean isMuted() { return false; }
    @Override public boolean isSeekable() { return true; }
    @Override public boolean isBuffering() { return false; }
    @Override public boolean isLooping() { return false; }
    @Override public boolean isShuffling() { return false; }
    /**
     * Title, subtitle, track list and icon are all null, so code under test must cope with a
     * player that has no media description.
     */
    @Override public String getMediaTitle() { return null; }
    @Override public String getMediaSubtitle() { return null; }
    @Override public List<NamedPosition> getTracks() { return null; }
    @Override public long getTotalSize() { return 0; }
    @Override public Drawable getIcon() { return null; }
    @Override public boolean isCastable() { return true; }
    @Override public boolean isRemoteControllable() { return true; }
    /**
     * Volume is always 1, whatever volume was set before.
     */
    @Override public int getVolume() { return 1; }
    /**
     * The dialog request is swallowed, so no dialog appears in the test activity and the dismiss
     * listener is never called.
     */
    @Override public void showDialog(Activity activity, String message, DialogInterface.OnDismissListener l) { }
    @Override public void onMediaReady(MediaPlayer mediaPlayer, MediaInfo info) { }
    @Override public void selectSubtitle(SubtitleInfo info) { }
    @Override public void seekTo(long progress) { }
    @Override public void addListener(OnCompleteListener l) { }
    @Override public void removeListener(OnCompleteListener l) { }
    @Override public void reportException(Throwable ex) { }
    /**
     * Returning false says no activity result was handled here.
     */
    @Override public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
    @Override public void onBufferingStarted(Activity activity) { }
    /**
     * The next three string hooks hand back their argument unchanged, so text passes through
     * exactly as the helper built it.
     */
    @Override public String resolveString(String s) { return s; }
    @Override public String sanitizeTitle(String title) { return title; }
    @Override public String formatName(String url) { return url; }
    /**
     * Neither ready nor active, so helper paths that wait on either condition see it off.
     */
    @Override public boolean isReady() { return false; }
    @Override public boolean isActive() { return false; }
    @Override public void clearState() { }
    @Override public String getDeviceName() { return "test"; }
    /**
     * The index and count are equal, at 10 of 10, while hasNext and hasPrevious both report false.
     */
    @Override public int getCurrentIndex() { return 10; }
    @Override public int getTotalCount() { return 10; }
    @Override public boolean hasNext() { return false; }
    @Override public boolean hasPrevious() { return false; }
    @Override public boolean isFullscreen() { return false; }
    @Override public String getMimeType() { return null; }
    /**
     * Proxy bypass is on, so tests take the path that skips the proxy.
     */
    @Override public boolean shouldBypassProxy() { return true; }
    /**
     * Returns itself, since this object is both the listener and the Application.
     */
    @Override public Application getApplication() { return this; }
    @Override public void registerActivity(Activity activity) { }
    @Override public void logMessage(String message) { }
    @Override public void trackEvent(String category, String eventType, String action) { }
    @Override public void trackEventWithParams(String eventName, Map<String, Number> attributes) { }
    @Override public String getPreference(String name) { return null; }
    @Override public void setUserProperties(String property, Map<String, String> values) { }
    @Override public boolean isDebugBuild() { return true; }
    @Override public String getConfig(String property) { return null; }
    /**
     * No executor is given: the result is null.
     */
    @Override public Executor getExecutor() { return null; }
    /**
     * Version, app name and user agent are constant test strings; build time is 0.
     */
    @Override public String getVersionName() { return "1.0"; }
    @Override public String getAppName() { return "test"; }
    @Override public long getBuildTime() { return 0; }
    @Override public String getInstallSource() { return null; }
    @Override public String getUserAgent() { return "test"; }
    @Override public boolean isFirstRun() { return false; }
    @Override public String getAppDeviceId() { return null; }
    @Override public void showFaq(Activity activity) { }
    /**
     * Subtitle and caption lookups all return null, meaning no subtitle is available.
     */
    @Override public String getSubtitle() { return null; }
    @Override public String getCaptionInfo(String subtitleUrl) { return null; }
    @Override public String getCurrentSubtitle() { return null; }
    @Override public String getSubtitleServletPath(String subtitlePath) { return null; }
    @Override public String getSupportEmail() { return null; }
    @Override public String getResourceString(String name) { return null; }
}
