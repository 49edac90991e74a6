/*
 * Turns user playback commands into Connect SDK media-control calls on the session held by
 * CastSessionManager. Each command fetches the session's MediaControl at call time and skips the
 * command when none is available. Commands sent through CommandResponseListener ask the session
 * for a fresh play state once the device acknowledges them, and report failures with a toast.
 * Skips work in two steps: the current position is fetched first, and the seek is issued from that
 * callback.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.util.Log;
import android.widget.Toast;

import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.garvelin.cast.util.connectsdkhelper.R;

public class MediaPlaybackControls {
    private static final String logTag = MediaPlaybackControls.class.getName();

    private CastSessionManager mediaHelper = null;

    public MediaPlaybackControls(CastSessionManager helper) {
        mediaHelper = helper;
    }

    /**
     * A position refresh is requested after the command, even when no MediaControl exists, and
     * without a listener of its own.
     */
    public void play() {
        MediaControl mediaControl = mediaHelper.getMediaControl();
        if (mediaControl != null) {
            mediaControl.play(new CommandResponseListener());
        }
        mediaHelper.fetchPosition((MediaControl.PositionListener) null);
    }

    public void pause() {
        MediaControl mediaControl = mediaHelper.getMediaControl();
        if (mediaControl != null) {
            mediaControl.pause(new CommandResponseListener());
        }
        mediaHelper.fetchPosition((MediaControl.PositionListener) null);
    }

    /**
     * Queries the current play state and picks the opposite action: Playing or Buffering pause,
     * Paused or Unknown play, and any other state is left alone. Play-state errors go to
     * showStateError instead of the toast.
     */
    public void togglePlayback() {
        mediaHelper.requestPlayState(new MediaControl.PlayStateListener() {
            @Override
            public void onSuccess(Object object) {
                handlePlayState((MediaControl.PlayStateStatus)object);
            }

            void handlePlayState (MediaControl.PlayStateStatus state) {
                switch (state) {
                    case Buffering:
                        pause();
                        break;
                    case Paused:
                    case Unknown:
                        //Seems to be paused
                        play();
                        break;
                    case Playing:
                        pause();
                        break;
                    default:
                        //Do nothing
                        break;
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                mediaHelper.showStateError(error, true);
            }
        }, true);
    }

    public void stop() {
        if(mediaHelper.isConnected()) {
            // The position is refreshed before the stop command, while the media is still loaded,
            // and the session is then told the user stopped it. Without a connection only the
            // disconnect check runs.
            mediaHelper.refreshPosition();

            //Stop control, not service
            MediaControl mediaControl = mediaHelper.getMediaControl();
            if (mediaControl != null) {
                mediaControl.stop(new CommandResponseListener());
            }

            mediaHelper.notifyUserStopped();
        } else {
            mediaHelper.onDisconnectCheck();
        }
    }

    public void skipForward() {
        if(mediaHelper.isConnected()) {
            mediaHelper.fetchPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Object object) {
                    applySkipForward((Long)object);
                }


                void applySkipForward(Long position) {
                    //Seek to new spot
                    long newPosition = position + mediaHelper.getSkipForwardSeconds() * 1000;
                    mediaHelper.seekAndRefresh((int) newPosition);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    showError(error);
                }
            });
        }
    }

    public void skipBackward() {
        if(mediaHelper.isConnected()) {
            mediaHelper.fetchPosition(new MediaControl.PositionListener() {
                @Override
                public void onSuccess(Object object) {
                    applySkipBackward((Long)object);
                }

                void applySkipBackward (Long position) {
                    //Seek to new spot
                    long newPosition = position - mediaHelper.getSkipBackwardSeconds() * 1000;
                    if (newPosition < 0) {
                        newPosition = 0;
                    }
                    mediaHelper.seekAndRefresh((int) newPosition);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    showError(error);
                }
            });
        }
    }

    /**
     * Rewind and fast forward only run while connected and, unlike play and pause, request no
     * position refresh.
     */
    public void rewind() {
        if(mediaHelper.isConnected()) {
            MediaControl mediaControl = mediaHelper.getMediaControl();
            if (mediaControl != null) {
                mediaControl.rewind(new CommandResponseListener());
            }
        }
    }

    public void fastForward() {
        if(mediaHelper.isConnected()) {
            MediaControl mediaControl = mediaHelper.getMediaControl();
            if (mediaControl != null) {
                mediaControl.fastForward(new CommandResponseListener());
            }
        }
    }

    private void showError(ServiceCommandError error) {
        Log.w(logTag, "Error controlling media ", error);
        // The toast appends the numeric error code, or the text "null" when no error object was
        // given.
        String args = error == null ? null : String.valueOf(error.getCode());

        Toast.makeText(mediaHelper.getContext(), mediaHelper.getContext().getString(R.string.media_control_error_message_start) + " " + args, Toast.LENGTH_LONG).show();
    }

    private class CommandResponseListener implements ResponseListener<Object> {
        @Override
        public void onSuccess(Object object) {
            // A successful command refreshes the play state so consumers see the device's new
            // state; no listener of its own is passed.
            mediaHelper.requestPlayState((MediaControl.PlayStateListener) null, true);
        }

        @Override
        public void onError(ServiceCommandError error) {
            showError(error);
        }
    }
}
