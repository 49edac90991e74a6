package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.garvelin.cast.util.connectsdkhelper.control.PhoneAudioPlayer;
import com.garvelin.cast.util.connectsdkhelper.ui.PlayingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * While the device plays, the now-playing screen (opened from the mini controller) opens the
 * audio route dialog, which plays the same media on the phone (through the phone's proxy), shows
 * where it is, shifts it by the chosen step, and stops when switched off.
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox: PhoneAudioPlayer keeps the cast session it first saw in a static final field,
// so its class loads afresh here, as in a new process.
@Config(instrumentedPackages = "com.garvelin.cast.util.connectsdkhelper.control.PhoneAudioPlayer")
public class AudioRouteTest extends WebStreamCase {
    public AudioRouteTest() {
        super(DeviceType.DLNA, "Living room TV");
    }

    @After
    public void stopPhoneAudio() {
        PhoneAudioPlayer.stopPhoneAudio();
    }

    @Test
    public void nowPlayingScreenRoutesTheCastAudioToThePhone() throws Exception {
        casting.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(origin.base + "/vod/film.mp4")));
        casting.received(() -> true);

        ServerListActivity home = casting.screen.get();
        View mini = home.findViewById(R.id.mini_controller);
        casting.waitFor(() -> mini.getVisibility() == View.VISIBLE);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the screens started before the tap
        }
        mini.performClick();
        PlayingActivity playing = Robolectric.buildActivity(PlayingActivity.class,
                Screen.waitForStarted(home, PlayingActivity.class.getName())).setup().get();
        playing.findViewById(R.id.playing_audio_route).performClick();
        casting.idle();
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() && shown.findViewById(R.id.on_switch) != null ? shown : dialog;
        }
        CompoundButton onSwitch = dialog.findViewById(R.id.on_switch);
        onSwitch.setChecked(true);
        casting.waitFor(PhoneAudioPlayer::isPlaying);
        TextView onLabel = dialog.findViewById(R.id.on_label);
        assertEquals("Audio is playing on this device", onLabel.getText().toString());
        assertTrue(origin.requestsFor("/vod/film.mp4").get(1).getFirst("User-Agent").startsWith("stagefright"));

        long before = PhoneAudioPlayer.getCurrentPosition();
        dialog.findViewById(R.id.audio_five).performClick();
        dialog.findViewById(R.id.plus).performClick();
        long moved = PhoneAudioPlayer.getCurrentPosition() - before;
        assertTrue("moved " + moved, moved >= 5000 && moved < 5500);
        TextView position = dialog.findViewById(R.id.current_time);
        assertEquals(View.VISIBLE, position.getVisibility());
        assertTrue(position.getText().toString(), position.getText().toString().matches("Current position: [0-9:]*[0-9]:[0-5][0-9]"));

        onSwitch.setChecked(false);
        assertFalse(PhoneAudioPlayer.isActive());
        // The dialog's once-a-second refresh shows it.
        casting.waitFor(() -> "Play audio on this device".contentEquals(onLabel.getText()) && position.getVisibility() == View.GONE);
    }
}
