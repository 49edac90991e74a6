/*
 * Drives the app's FTP support against one FtpServerFixture shared by every test in the class. Two
 * tests add a server through the form, plain or TLS, then browse and stream. The other three save
 * a plain server straight into the database, refresh the FTP manager and open it from the server
 * list. They then check failures: a folder deleted before it is opened, a refused saved password,
 * and a file deleted after it is listed.
 */
package com.garvelin.cast.dcasu.server.ftp;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.view.View;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.R;
import com.garvelin.cast.dcasu.Screen;
import com.garvelin.cast.dcasu.ServerForm;
import com.garvelin.cast.dcasu.database.AppDatabase;
import com.garvelin.cast.dcasu.server.ServerRegistry;
import com.garvelin.cast.dcasu.ui.DirectoryActivity;
import com.garvelin.cast.dcasu.ui.ServerListActivity;
import com.garvelin.testsupport.FtpServerFixture;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * FTP against Apache FtpServer on 127.0.0.1, plain and explicit TLS (the form's first protocol;
 * the server then refuses logins without TLS): each kind added through its form, browsed and
 * streamed through /gen.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    private static FtpServerFixture ftp;

    @BeforeClass
    public static void startFtp() throws IOException {
        AppUnderTest.noOutsideNetwork();
        // Started once for the class; every test reads host, port, user, folder and file bytes
        // from it.
        ftp = FtpServerFixture.start();
    }

    @AfterClass
    public static void stopFtp() throws Exception {
        ftp.stop();
        AppUnderTest.leave();
    }

    private static void addBrowseAndStream(int option) throws Exception {
        // Only the FTPS option turns TLS enforcement on, so a plain test that runs after a TLS one
        // gets a server that accepts plain logins again.
        ftp.requireTls(option == R.id.add_ftps);
        // The server card is looked up as user@host:port, and the folder's clip must stream back
        // the fixture's own bytes.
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

    /** Saves the plain FTP server with this password, as if added before, and opens it from the server list. */
    private static DirectoryActivity openSaved(String password) throws Exception {
        // Plain FTP for every saved-server test, whatever TLS setting an earlier test left on the
        // shared fixture.
        ftp.requireTls(false);
        AppUnderTest.start();
        AppDatabase.saveFtpServer(ftp.getHost(), ftp.getPort(), ftp.getUser(), password, null, false, false, true, false);
        // The server was written straight to the database, bypassing the form, so the registry is
        // asked to refresh its FTP manager.
        ServerRegistry.getInstance().refreshManager(FtpProvider.class);
        return Screen.openServer(Robolectric.buildActivity(ServerListActivity.class).setup().get(),
                ftp.getUser() + "@" + ftp.getHost() + ":" + ftp.getPort());
    }

    /** Waits for the latest dialog to show a view whose text holds this. */
    private static void waitForDialogText(String text) throws Exception {
        // Filled across polls; once any view matches, the list stays non-empty and the wait ends.
        ArrayList<View> shown = new ArrayList<>();
        Screen.waitFor(() -> {
            if (ShadowDialog.getLatestDialog() != null) {
                // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring
                // case.
                ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(shown, text, View.FIND_VIEWS_WITH_TEXT);
            }
            return !shown.isEmpty();
        });
    }

    @Test
    public void folderRemovedBeforeItIsOpenedShowsTheBrowseError() throws Exception {
        // Created before opening so the listing shows a gone row, then deleted before that row is
        // tapped.
        Path gone = Files.createDirectory(ftp.getRoot().resolve("gone"));
        DirectoryActivity browse = openSaved(ftp.getPassword());
        View row = Screen.waitForRow(browse, R.id.directory_items, R.id.directory_item_name, "gone");

        Files.delete(gone);
        row.performClick();
        waitForDialogText(RuntimeEnvironment.getApplication().getString(R.string.browse_failure_dialog_title));
    }

    @Test
    public void refusedSavedPasswordIsShownAsRefused() throws Exception {
        // This password differs from the fixture's, so the login is refused when the saved server
        // is opened.
        openSaved("changed");
        waitForDialogText("Unable to log in");
    }

    @Test
    public void fileRemovedAfterItIsListedIsNotFound() throws Exception {
        Path gone = Files.write(ftp.getRoot().resolve("gone.mp4"), ftp.getFileBytes());
        Uri address = Screen.playHere(openSaved(ftp.getPassword()), "gone");
        Files.delete(gone);
        URL loopback = new URL("http", "127.0.0.1", address.getPort(), address.getEncodedPath() + "?" + address.getEncodedQuery());
        // The listed file was deleted on the FTP side before this request, so the app's HTTP
        // server answers 404.
        assertEquals(404, ((HttpURLConnection) loopback.openConnection()).getResponseCode());
    }
}
