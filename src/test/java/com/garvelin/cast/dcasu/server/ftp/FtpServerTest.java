package com.garvelin.cast.dcasu.server.ftp;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.ServerForm;
import com.garvelin.testsupport.FtpServerFixture;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J54 against Apache FtpServer on 127.0.0.1, plain and explicit TLS (the form's first protocol;
 * the server then refuses logins without TLS): each kind added through its form, browsed and
 * streamed through /gen.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    private static FtpServerFixture ftp;

    @BeforeClass
    public static void startFtp() throws IOException {
        AppUnderTest.noOutsideNetwork();
        ftp = FtpServerFixture.start();
    }

    @AfterClass
    public static void stopFtp() throws Exception {
        ftp.stop();
        AppUnderTest.leave();
    }

    private static void addBrowseAndStream(int option) throws Exception {
        ftp.requireTls(option == R.id.add_ftps);
        ServerForm.open(option)
                .fill(ftp.getHost(), ftp.getPort(), null, ftp.getUser(), null, R.id.second_checkbox) // passive
                .testWrongThenRight("Unable to log in", ftp.getPassword())
                .addBrowseAndStream(ftp.getUser() + "@" + ftp.getHost() + ":" + ftp.getPort(), ftp.getFolder(), "clip",
                        ftp.getFileBytes());
    }

    @Test
    public void ftpServerAddedThroughItsFormBrowsesAndStreams() throws Exception {
        addBrowseAndStream(R.id.add_ftp);
    }

    @Test
    public void ftpsServerAddedThroughItsFormBrowsesAndStreams() throws Exception {
        addBrowseAndStream(R.id.add_ftps);
    }
}
