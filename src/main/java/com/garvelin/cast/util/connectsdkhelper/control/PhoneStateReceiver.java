/*
 * Broadcast receiver that pauses cast playback on incoming or answered calls, following the
 * session's pause-on-ring and pause-on-offhook settings.
 */
package com.garvelin.cast.util.connectsdkhelper.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garvelin.android.utils.AppLogger;
import com.garvelin.cast.util.connectsdkhelper.ui.CastPlayerListener;

public class PhoneStateReceiver  extends BroadcastReceiver {

    private static final String logTag = PhoneStateReceiver.class.getName();
    private CastSessionManager mediaHelper = CastSessionManager.getInstance((CastPlayerListener)null);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Nothing is read unless something is playing and at least one of the two pause
            // options is on; each call state below then checks its own option, so ringing with
            // only offhook pausing enabled just logs.
            if (mediaHelper.isCurrentlyPlaying() && (mediaHelper.shouldPauseOnOffhook() || mediaHelper.shouldPauseOnRing())) {

                //fetch the extra data about the intent
                //if there is none, we will not continue
                Bundle myBundle = intent.getExtras();
                if (myBundle == null) {
                    return;
                }
                // EXTRA_STATE holds RINGING, IDLE or OFFHOOK; returning to IDLE only logs, so
                // playback paused for a call is not resumed here.
                String phone_state = myBundle.getString(TelephonyManager.EXTRA_STATE);

                if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(phone_state)) {
                    Log.i(logTag, "Phone ringing");
                    if (mediaHelper.shouldPauseOnRing()) {
                        mediaHelper.getPlaybackHelper().pause();
                    }
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(phone_state)) {
                    Log.i(logTag, "Phone idle");
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(phone_state)) {
                    Log.i(logTag, "Phone offhook");
                    if (mediaHelper.shouldPauseOnOffhook()) {
                        mediaHelper.getPlaybackHelper().pause();
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable is logged with the broadcast action and reported rather than escaping
            // onReceive.
            Log.w(logTag, "Error reading phone state " + intent.getAction(), t);
            AppLogger.reportException(t);
        }
    }
}
