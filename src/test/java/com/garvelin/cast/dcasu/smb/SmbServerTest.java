/*
 * Adds a Samba share through the app's SMB form, then checks that a wrong password gives the
 * server's logon error and the right one succeeds. It then browses to the share's folder and
 * streams its clip. The fixture is started once for the class and stopped before the app is left.
 */
package com.garvelin.cast.dcasu.smb;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ServerForm;
import com.garvelin.testsupport.SmbServerFixture;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SMB against Debian's Samba (SMB1) on 127.0.0.1 through jcifs: added through its form, browsed, streamed. */
@RunWith(RobolectricTestRunner.class)
public class SmbServerTest {
    private static SmbServerFixture samba;

    @BeforeClass
    public static void startSamba() throws IOException {
        AppUnderTest.noOutsideNetwork();
        samba = SmbServerFixture.start();
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
        AppUnderTest.leave();
    }

    @Test
    public void addedThroughItsFormBrowsesAndStreams() throws Exception {
        // The form has no port field: the port goes with the address.
        String address = samba.getHost() + ":" + samba.getPort();
        // The port is null because it travels in the address, the share fills the third field, and
        // the same host:port string names the server's card.
        ServerForm.open(R.id.add_smb)
                .fill(address, null, samba.getShare(), samba.getUser(), null)
                .testWrongThenRight("Logon failure: unknown user name or bad password.", samba.getPassword())
                .addBrowseAndStream(address, samba.getFolder(), "clip", samba.getFileBytes());
    }
}
