/*
 * The origin refuses the device's own direct request. The test checks that the app then plays the
 * clip through a /proxy/ URL fetched with a different agent.
 */
package com.garvelin.cast.dcasu.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.garvelin.cast.util.connectsdkhelper.control.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the device can't play a URL, the app retries it through the phone's proxy (auto proxy is on by default). */
@RunWith(RobolectricTestRunner.class)
public class RetryTest extends WebStreamCase {
    public RetryTest() {
        super(DeviceType.DLNA, "Living room TV");
    }

    @Test
    public void urlTheOriginRefusesTheDeviceIsRetriedThroughTheProxy() throws Exception {
        // The origin answers 403 to any User-Agent containing "Java/". The final assertion expects
        // the device's direct request to carry such an agent and the proxy's request not to.
        origin.blockedAgent = "Java/";
        String direct = origin.base + "/vod/clip.mp4";
        casting.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(direct)));

        // The origin must see two requests (the refused direct one and the proxied one) while the
        // device records just one URL, so the refused attempt leaves no entry.
        casting.waitFor(() -> origin.requestsFor("/vod/clip.mp4").size() == 2
                && casting.device().getReceived().size() == 1);
        String retried = new ArrayList<>(casting.device().getReceived().keySet()).get(0);
        assertTrue(retried, retried.matches("http://[0-9.]+:\\d+/proxy/\\w{8}/vod/clip.mp4"));
        casting.waitFor(() -> casting.device().getReceived().get(retried).length == HlsOrigin.CLIP.length);
        assertArrayEquals(HlsOrigin.CLIP, casting.device().getReceived().get(retried));
        List<String> agents = new ArrayList<>();
        // Keeps the product name before the first slash of each agent, in request order.
        origin.requestsFor("/vod/clip.mp4").forEach(h -> agents.add(h.getFirst("User-Agent").split("/")[0]));
        assertEquals(List.of("Java", "stagefright"), agents);
    }
}
