package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvelin.android.utils.widgets.CheckboxDialog;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device that can't play HLS is asked about (ConvertDialogHelper); converting plays
 * /m3u8tots/<id>/stream.ts, the master's variant joined into one transport stream with its
 * AES-128 segments decrypted, fetched through the phone's proxy. (The stream reaches the device
 * in 32 KiB blocks, so it has read a whole first segment and the start of the second.)
 */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest extends WebStreamCase {
    public ConvertTest() {
        super(DeviceType.DLNA, "Living room TV");
    }

    @Test
    public void hlsOnADeviceWithoutHlsIsConvertedToOneDecryptedTransportStream() throws Exception {
        casting.deliver(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(origin.base + "/vod/master.m3u8"), "application/x-mpegurl"));
        CheckboxDialog[] asked = new CheckboxDialog[1];
        casting.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                asked[0] = dialog instanceof CheckboxDialog && dialog.isShowing() ? (CheckboxDialog) dialog : asked[0];
            }
            return asked[0] != null;
        });
        ((MaterialDialog) asked[0]).getActionButton(DialogAction.POSITIVE).performClick();

        byte[] expected = HlsOrigin.join(HlsOrigin.SEG0, HlsOrigin.SEG1);
        Map<String, byte[]> received = casting.received(
                () -> casting.device().getReceived().values().iterator().next().length > HlsOrigin.SEG0.length);
        String url = received.keySet().iterator().next();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/m3u8tots/\\w{8}/stream.ts"));
        byte[] got = received.get(url);
        assertArrayEquals(Arrays.copyOf(expected, got.length), got);
        assertTrue(origin.requestsFor("/vod/aes0.ts").get(0).getFirst("User-Agent").startsWith("stagefright"));
    }
}
