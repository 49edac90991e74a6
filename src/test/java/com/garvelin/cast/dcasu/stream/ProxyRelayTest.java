/*
 * Shares the origin's encrypted playlist inside surrounding text, together with a name/value
 * header array. It then reads back the four things the Roku fetched, taken by position as the
 * rewritten playlist, the key and both segments.
 */
package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An HLS stream shared with headers plays through the phone's proxy: the device gets the
 * playlist with its key and segment URLs rewritten to the proxy, line for line, and the key and
 * segments relayed byte for byte.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyRelayTest extends WebStreamCase {
    public ProxyRelayTest() {
        super(DeviceType.Roku, "Den Roku");
    }

    @Test
    public void sharedPlaylistIsRewrittenToTheProxyAndItsPartsRelayedIntact() throws Exception {
        casting.deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Watch this: " + origin.base + "/vod/aes.m3u8 (live)")
                .putExtra("headers", new String[] {"X-Token", "t1"}));

        // The encrypted SEG1 is 75200 bytes padded to 75216, so the wait ends only when the last
        // segment has been read in full.
        byte[] lastSegment = HlsOrigin.encrypt(HlsOrigin.SEG1);
        Map<String, byte[]> received = casting.received(() -> {
            List<byte[]> parts = new ArrayList<>(casting.device().getReceived().values());
            return parts.size() == 4 && parts.get(3).length == lastSegment.length;
        });
        List<String> urls = new ArrayList<>(received.keySet());
        String playlist = new String(received.get(urls.get(0)), StandardCharsets.UTF_8);
        String proxy = urls.get(0).substring(0, urls.get(0).indexOf("/proxy/") + "/proxy/".length());
        // Keeping the trailing empty string, aes.m3u8 splits into 11 lines: four header lines, the
        // key at index 4, EXTINF and segment pairs at 5 to 8, ENDLIST at 9 and the empty tail at
        // 10.
        String[] lines = playlist.split("\n", -1);
        assertEquals(11, lines.length);
        assertTrue(playlist, lines[4].startsWith("#EXT-X-KEY:METHOD=AES-128,URI=\"" + proxy));
        assertTrue(playlist, lines[6].matches(proxy + "\\w{8}/vod/aes0.ts"));
        // The key URI, taken from between its quotes, must be the very URL the device fetched
        // second.
        assertEquals(urls.get(1), lines[4].substring(lines[4].indexOf('"') + 1, lines[4].lastIndexOf('"')));
        assertEquals(List.of(lines[6], lines[8]), urls.subList(2, 4));
        assertArrayEquals(HlsOrigin.KEY, received.get(urls.get(1)));
        // The key and segments arrive still encrypted, byte for byte as the origin serves them.
        assertArrayEquals(HlsOrigin.encrypt(HlsOrigin.SEG0), received.get(urls.get(2)));
        assertArrayEquals(lastSegment, received.get(urls.get(3)));
        assertEquals("t1", origin.requestsFor("/vod/aes.m3u8").get(0).getFirst("X-Token"));
    }
}
