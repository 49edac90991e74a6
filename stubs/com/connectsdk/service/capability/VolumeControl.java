// Stand-in for ConnectSDK's com.connectsdk.service.capability.VolumeControl (device volume 0.0-1.0 and mute).
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

/**
 * Declares volume and mute commands; VolumeListener's type parameter differs from ConnectSDK.
 */
public interface VolumeControl extends CapabilityMethods {
    String Volume_Get = "VolumeControl.Get";
    String Volume_Set = "VolumeControl.Set";
    String Volume_Up_Down = "VolumeControl.UpDown";
    String Volume_Subscribe = "VolumeControl.Subscribe";
    String Mute_Get = "VolumeControl.Mute.Get";
    String Mute_Set = "VolumeControl.Mute.Set";
    String Mute_Subscribe = "VolumeControl.Mute.Subscribe";

    String[] Capabilities = {
            Volume_Get, Volume_Set, Volume_Up_Down, Volume_Subscribe, Mute_Get, Mute_Set, Mute_Subscribe
    };

    VolumeControl getVolumeControl();

    CapabilityPriorityLevel getVolumeControlCapabilityLevel();

    void volumeUp(ResponseListener<Object> listener);

    void volumeDown(ResponseListener<Object> listener);

    void setVolume(float volume, ResponseListener<Object> listener);

    void getVolume(VolumeListener listener);

    void setMute(boolean isMute, ResponseListener<Object> listener);

    void getMute(MuteListener listener);

    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);

    ServiceSubscription<MuteListener> subscribeMute(MuteListener listener);

    /** Volume from 0.0 to 1.0; implement onSuccess(Float) or onSuccess(Object). */
    interface VolumeListener extends ResponseListener<Object> {
        /**
         * ConnectSDK's VolumeListener extends ResponseListener<Float>; here the cast throws
         * ClassCastException for a value that is not a Float.
         */
        @Override
        default void onSuccess(Object object) {
            onSuccess((Float) object);
        }

        default void onSuccess(Float volume) {
            onSuccess((Object) volume);
        }
    }

    interface MuteListener extends ResponseListener<Boolean> {
    }
}
