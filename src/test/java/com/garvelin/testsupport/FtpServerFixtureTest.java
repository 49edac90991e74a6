package com.garvelin.testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpServerFixtureTest {
    @Test
    public void plainAndExplicitTlsClientsListAndResumeAndAWrongPasswordFails() throws Exception {
        FtpServerFixture ftp = FtpServerFixture.start();
        try {
            FTPClient plain = new FTPClient();
            plain.connect(ftp.getHost(), ftp.getPort());
            assertFalse(plain.login(ftp.getUser(), "wrong"));
            plain.disconnect();

            FTPSClient tls = new FTPSClient(false);
            for (FTPClient client : new FTPClient[] {new FTPClient(), tls}) {
                client.connect(ftp.getHost(), ftp.getPort());
                assertTrue(client.login(ftp.getUser(), ftp.getPassword()));
                if (client == tls) {
                    tls.execPBSZ(0);
                    tls.execPROT("P");
                }
                client.enterLocalPassiveMode();
                client.setFileType(FTP.BINARY_FILE_TYPE);
                FTPFile[] files = client.listFiles("/" + ftp.getFolder());
                assertEquals(1, files.length);
                assertEquals(ftp.getFileName(), files[0].getName());
                byte[] bytes = ftp.getFileBytes();
                client.setRestartOffset(7);
                try (InputStream in = client.retrieveFileStream("/" + ftp.getFolder() + "/" + ftp.getFileName())) {
                    assertArrayEquals(Arrays.copyOfRange(bytes, 7, bytes.length), in.readAllBytes());
                }
                assertTrue(client.completePendingCommand());
                client.logout();
                client.disconnect();
            }
        } finally {
            ftp.stop();
        }
    }
}
