/*
 * Checks that an FTP server saved through AppDatabase reads back with its password and settings,
 * that the FTPSERVER table's password column doesn't hold the clear text, and that removing the
 * server empties the list. The class hooks keep the app off the outside network before the test
 * and call AppUnderTest.leave after it. The test starts the app before saving, so the keys it
 * creates at start exist when the password is encrypted.
 */
package com.garvelin.cast.dcasu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvelin.cast.dcasu.AppUnderTest;
import com.garvelin.cast.dcasu.server.ftp.FtpServerConfig;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saved servers: the password is stored encrypted with the keys the app creates at start
 * and read back in clear; removing the server deletes its row.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {

    @BeforeClass
    public static void noOutsideNetwork() {
        AppUnderTest.noOutsideNetwork();
    }

    @AfterClass
    public static void leave() throws Exception {
        AppUnderTest.leave();
    }

    @Test
    public void ftpsServerKeepsItsSettingsAndStoresThePasswordEncrypted() throws Exception {
        AppUnderTest.start();

        // The assertions below expect the "TLS" argument to come back as the protocol, with ftps
        // and passive set and anonymous not set.
        AppDatabase.saveFtpServer("127.0.0.1", 2121, "alice", "s3cret", "TLS", true, false, true, false);

        List<FtpServerConfig> servers = AppDatabase.getFtpServers();
        assertEquals(1, servers.size());
        FtpServerConfig ftp = servers.get(0);
        assertEquals("s3cret", ftp.getPassword());
        assertEquals("TLS", ftp.getProtocol());
        assertTrue(ftp.isFtps());
        assertTrue(ftp.isPassive());
        assertFalse(ftp.isAnonymous());

        // The static private database field is read by reflection, so get takes null in place of
        // an instance.
        Field field = AppDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        SQLiteDatabase db = (SQLiteDatabase) field.get(null);
        try (Cursor c = db.rawQuery("select password from FTPSERVER", null)) {
            assertTrue(c.moveToFirst());
            // This only proves the clear password is absent from the stored value; it doesn't
            // check the stored value's form.
            assertFalse(c.getString(0).contains("s3cret"));
        }

        AppDatabase.removeServer(ftp);
        assertTrue(AppDatabase.getFtpServers().isEmpty());
    }
}
