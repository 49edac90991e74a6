package com.garvelin.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbServerFixtureTest {
    @Test
    public void jcifsListsAndReadsTheShareAndRefusesAWrongPassword() throws Exception {
        SmbServerFixture smb = SmbServerFixture.start();
        try {
            String url = "smb://" + smb.getHost() + ":" + smb.getPort() + "/" + smb.getShare() + "/"
                    + smb.getFolder() + "/";
            SmbFile folder = new SmbFile(url, new NtlmPasswordAuthentication(null, smb.getUser(), smb.getPassword()));
            SmbFile[] files = folder.listFiles();
            assertEquals(1, files.length);
            assertEquals(smb.getFileName(), files[0].getName());
            try (InputStream in = files[0].getInputStream()) {
                assertArrayEquals(smb.getFileBytes(), in.readAllBytes());
            }
            try {
                new SmbFile(url, new NtlmPasswordAuthentication(null, smb.getUser(), "wrong")).listFiles();
                fail("wrong password accepted");
            } catch (SmbAuthException expected) {
            }
        } finally {
            smb.stop();
        }
    }
}
