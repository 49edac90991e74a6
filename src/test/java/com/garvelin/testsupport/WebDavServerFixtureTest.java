package com.garvelin.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** jackrabbit-webdav's commons-httpclient 3.1 methods: httpclient 4 clashes with Android's own org.apache.http. */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerFixtureTest {
    @Test
    public void propfindListsTheFolderAndARangedGetReadsItsBytes() throws Exception {
        WebDavServerFixture dav = WebDavServerFixture.start();
        try {
            HttpClient client = new HttpClient();
            client.getState().setCredentials(new AuthScope(dav.getHost(), dav.getPort()),
                    new UsernamePasswordCredentials(dav.getUser(), dav.getPassword()));
            String folder = dav.getUrl() + dav.getFolder() + "/";
            PropFindMethod propfind = new PropFindMethod(folder, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
            client.executeMethod(propfind);
            MultiStatusResponse[] responses = propfind.getResponseBodyAsMultiStatus().getResponses();
            assertEquals(2, responses.length);
            assertEquals("/" + dav.getFolder() + "/" + dav.getFileName(), responses[1].getHref());

            GetMethod get = new GetMethod(folder + dav.getFileName());
            get.setRequestHeader("Range", "bytes=5-");
            assertEquals(206, client.executeMethod(get));
            byte[] bytes = dav.getFileBytes();
            assertArrayEquals(Arrays.copyOfRange(bytes, 5, bytes.length), get.getResponseBody());
        } finally {
            dav.stop();
        }
    }
}
