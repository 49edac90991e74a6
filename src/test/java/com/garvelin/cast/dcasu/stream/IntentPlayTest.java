package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sun.net.httpserver.Headers;
import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A URL opened from another app plays on the connected device; the headers it comes with
 * (a header bundle, or a "|User-Agent=" suffix on shared text) reach the origin through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentPlayTest extends WebStreamCase {
    public IntentPlayTest() {
        super(DeviceType.DLNA, "Living room TV");
    }

    @Test
    public void viewIntentWithHeadersPlaysThroughTheProxyAndTheOriginSeesThem() throws Exception {
        Bundle headers = new Bundle();
        headers.putString("Referer", "http://videos.example/page");
        headers.putString("Cookie", "session=abc");
        casting.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(origin.base + "/vod/clip.mp4"))
                .putExtra("android.media.intent.extra.HTTP_HEADERS", headers));

        // received returns once the device has read anything and the origin has been asked for the
        // clip, which can be before the whole clip has arrived.
        Map<String, byte[]> received = casting.received(() -> origin.requestsFor("/vod/clip.mp4").size() > 0);
        String url = received.keySet().iterator().next();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/proxy/\\w{8}/vod/clip.mp4"));
        // CLIP is 40 packets of 188 bytes, 7520 in all; waiting for that length keeps the byte
        // comparison from running on a partly read copy.
        casting.waitFor(() -> casting.device().getReceived().get(url).length == HlsOrigin.CLIP.length);
        assertArrayEquals(HlsOrigin.CLIP, casting.device().getReceived().get(url));
        Headers seen = origin.requestsFor("/vod/clip.mp4").get(0);
        assertEquals("http://videos.example/page", seen.getFirst("Referer"));
        assertEquals("session=abc", seen.getFirst("Cookie"));
    }

    @Test
    public void sharedUrlWithAUserAgentSuffixIsFetchedWithThatAgent() throws Exception {
        // The text after "|" is not treated as part of the URL: the origin still sees a request
        // for /vod/clip.mp4, made with that agent.
        casting.deliver(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, origin.base + "/vod/clip.mp4|User-Agent=VLC/3.0.8"));

        String url = casting.received(() -> origin.requestsFor("/vod/clip.mp4").size() > 0).keySet().iterator().next();
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/proxy/\\w{8}/vod/clip.mp4"));
        assertEquals("VLC/3.0.8", origin.requestsFor("/vod/clip.mp4").get(0).getFirst("User-Agent"));
    }
}
