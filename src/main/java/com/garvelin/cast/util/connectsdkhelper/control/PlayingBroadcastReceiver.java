/*
 * Receiver that turns custom playback intents and hardware media-button presses into commands on
 * the shared CastSessionManager's playback helper. Each custom action maps to one command except
 * stop, which disconnects when no play state is available and then lets the notification close if
 * it is idle. Media keys act only on key release, and the seek keys prefer skipping over fast
 * forward or rewind whenever seeking is possible. Any exception thrown inside onReceive, including
 * one from a missing action or key event, is caught and logged.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

public class PlayingBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = PlayingBroadcastReceiver.class.getName();

    private CastSessionManager mediaHelper;

    public PlayingBroadcastReceiver() {
        // The cast selects the CastPlayerListener overload of getInstance and passes no listener.
        mediaHelper = CastSessionManager.getInstance((CastPlayerListener)null);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.v(logTag, "Intent " + intent.getAction());
            // A null action makes this string switch throw, and the outer catch logs that.
            switch (intent.getAction()) {
                case "com.garvelin.cast.playtoggle":
                    mediaHelper.getPlaybackHelper().togglePlayback();
                    break;
                case "com.garvelin.cast.play":
                    mediaHelper.getPlaybackHelper().play();
                    break;
                case "com.garvelin.cast.pause":
                    mediaHelper.getPlaybackHelper().pause();
                    break;
                case "com.garvelin.cast.back":
                    mediaHelper.getPlaybackHelper().skipBackward();
                    break;
                case "com.garvelin.cast.forward":
                    mediaHelper.getPlaybackHelper().skipForward();
                    break;
                case "com.garvelin.cast.rewind":
                    mediaHelper.getPlaybackHelper().rewind();
                    break;
                case "com.garvelin.cast.fastforward":
                    mediaHelper.getPlaybackHelper().fastForward();
                    break;
                case "com.garvelin.cast.stop":
                    // Without an available play state there is nothing to stop, so the session is
                    // disconnected instead. Either way, the notification is then dismissed if the
                    // session is idle.
                    if (mediaHelper.isPlayStateAvailable()) {
                        mediaHelper.getPlaybackHelper().stop();
                    } else {
                        mediaHelper.disconnect();
                    }

                    mediaHelper.stopNotificationIfIdle(context);
                    break;
                case Intent.ACTION_MEDIA_BUTTON:
                    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only ACTION_UP is handled, so one press produces one command instead of two.
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                // When the session can seek, the key skips a step; otherwise it
                                // falls back to fast forward if that is supported, and else does
                                // nothing.
                                if (mediaHelper.canSeek()) {
                                    mediaHelper.getPlaybackHelper().skipForward();
                                } else if (mediaHelper.canFastForward()) {
                                    mediaHelper.getPlaybackHelper().fastForward();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                // Mirrors the fast-forward key: skip back when seekable, else
                                // rewind if supported.
                                if (mediaHelper.canSeek()) {
                                    mediaHelper.getPlaybackHelper().skipBackward();
                                } else if (mediaHelper.canRewind()) {
                                    mediaHelper.getPlaybackHelper().rewind();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                mediaHelper.getPlaybackHelper().togglePlayback();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                mediaHelper.getPlaybackHelper().play();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                mediaHelper.getPlaybackHelper().pause();
                                break;
                            default:
                                Log.w(logTag, "Unexpected media action " + event.getKeyCode());
                        }

                    }
                    break;
                default:
                    Log.w(logTag, "Unexpected action " + intent.getAction());
            }
        } catch (Throwable e) {
            // Catches Throwable so a failed command or a missing key event is only logged.
            Log.w(logTag, "Error changing playback status " + intent.getAction(), e);
        }
    }
}
