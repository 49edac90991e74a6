package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvelin.cast.util.connectsdkhelper.R;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;
import com.garvelin.cast.util.connectsdkhelper.control.PhoneAudioPlayer;
import com.garvelin.cast.util.connectsdkhelper.ui.AudioRouteDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * J69: while the device plays, the audio route dialog plays the same media on the phone (through
 * the phone's proxy), shows where it is, and shifts it by the chosen step. Nothing in the app opens
 * the dialog yet (the now-playing screen has no button for it), so the test opens it there.
 */
@RunWith(RobolectricTestRunner.class)
// Its own sandbox: PhoneAudioPlayer keeps the cast session it first saw in a static final field,
// so its class loads afresh here, as in a new process.
@Config(instrumentedPackages = "com.garvelin.cast.util.connectsdkhelper.control.PhoneAudioPlayer")
public class AudioRouteTest {
    private HlsOrigin origin;
    private Casting casting;

    @BeforeClass
    public static void offline() {
        Casting.beforeClass();
    }

    @AfterClass
    public static void leave() throws Exception {
        Casting.afterClass();
    }

    @Before
    public void setUp() throws Exception {
        origin = new HlsOrigin();
        casting = new Casting(DeviceType.DLNA, "Living room TV");
    }

    @After
    public void tearDown() {
        PhoneAudioPlayer.stopPhoneAudio();
        origin.close();
    }

    @Test
    public void phonePlaysTheCastMediaAndMovesItByTheChosenStep() throws Exception {
        casting.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(origin.base + "/vod/clip.mp4")));
        casting.received(() -> true);

        AudioRouteDialog.show(casting.screen.get());
        casting.idle();
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() && shown.findViewById(R.id.on_switch) != null ? shown : dialog;
        }
        ((CompoundButton) dialog.findViewById(R.id.on_switch)).setChecked(true);
        casting.waitFor(PhoneAudioPlayer::isPlaying);
        assertEquals("Audio is playing on this device", ((TextView) dialog.findViewById(R.id.on_label)).getText().toString());
        assertTrue(origin.requestsFor("/vod/clip.mp4").get(1).getFirst("User-Agent").startsWith("stagefright"));

        long before = PhoneAudioPlayer.getCurrentPosition();
        dialog.findViewById(R.id.audio_five).performClick();
        dialog.findViewById(R.id.plus).performClick();
        long moved = PhoneAudioPlayer.getCurrentPosition() - before;
        assertTrue("moved " + moved, moved >= 5000 && moved < 5500);
    }
}
