// Stand-in for ConnectSDK's com.connectsdk.service.capability.MediaControl (play/pause/seek/state of playing media).
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

/**
 * Declares the playback commands and their listeners; PlayStateListener and PositionListener take
 * a different type parameter than in ConnectSDK.
 */
public interface MediaControl extends CapabilityMethods {
    String Any = "MediaControl.Any";
    String Play = "MediaControl.Play";
    String Pause = "MediaControl.Pause";
    String Stop = "MediaControl.Stop";
    String Rewind = "MediaControl.Rewind";
    String FastForward = "MediaControl.FastForward";
    String Seek = "MediaControl.Seek";
    String Duration = "MediaControl.Duration";
    String PlayState = "MediaControl.PlayState";
    String PlayState_Subscribe = "MediaControl.PlayState.Subscribe";
    String Position = "MediaControl.Position";

    enum PlayStateStatus {
        Unknown, Idle, Playing, Paused, Buffering, Finished;

        /** Maps a Cast MediaStatus player state: 1 idle (media over), 2 playing, 3 paused, 4 buffering. */
        public static PlayStateStatus convertPlayerStateToPlayStateStatus(int playerState) {
            switch (playerState) {
                case 1:
                    return Finished;
                case 2:
                    return Playing;
                case 3:
                    return Paused;
                case 4:
                    return Buffering;
                default:
                    return Unknown;
            }
        }
    }

    MediaControl getMediaControl();

    CapabilityPriorityLevel getMediaControlCapabilityLevel();

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    void previous(ResponseListener<Object> listener);

    void next(ResponseListener<Object> listener);

    void seek(long position, ResponseListener<Object> listener);

    void getDuration(DurationListener listener);

    void getPosition(PositionListener listener);

    void getPlayState(PlayStateListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);

    /**
     * Callers implement either onSuccess(PlayStateStatus) or onSuccess(Object); each form hands on
     * to the other, so implement one of them.
     */
    interface PlayStateListener extends ResponseListener<Object> {
        /**
         * ConnectSDK types this listener as ResponseListener<PlayStateStatus>; here it takes
         * Object and casts, so any other value type throws ClassCastException.
         */
        @Override
        default void onSuccess(Object object) {
            onSuccess((PlayStateStatus) object);
        }

        default void onSuccess(PlayStateStatus status) {
            onSuccess((Object) status);
        }
    }

    /** Position in milliseconds; implement onSuccess(Long) or onSuccess(Object). */
    interface PositionListener extends ResponseListener<Object> {
        /**
         * ConnectSDK uses ResponseListener<Long> for this listener; here the cast throws
         * ClassCastException on a value that is not a Long.
         */
        @Override
        default void onSuccess(Object object) {
            onSuccess((Long) object);
        }

        default void onSuccess(Long position) {
            onSuccess((Object) position);
        }
    }

    /** Duration in milliseconds. */
    interface DurationListener extends ResponseListener<Long> {
        @Override
        void onSuccess(Long duration);

        @Override
        void onError(ServiceCommandError error);
    }
}
