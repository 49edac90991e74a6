/*
 * Exercises the Room DAO for discovered services under Robolectric. Each test opens the csdk.db
 * database before it runs and closes it afterwards. The one test inserts two services, then
 * re-inserts one uuid with new values, then deletes it, checking the count, order and fields after
 * each step.
 */
package com.garvelin.connectsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.arch.persistence.room.Room;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveredServiceDaoTest {
    private CSDKDB db;

    @Before
    public void open() {
        // allowMainThreadQueries lets the test call the DAO directly on its own thread; Room
        // refuses queries on the main thread without it.
        db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), CSDKDB.class, "csdk.db")
                .allowMainThreadQueries().build();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void storesFindsReplacesAndRemovesAService() {
        DiscoveredServiceDao dao = db.getDiscoveredServiceDao();
        dao.insertAll(new DiscoveredService("tv-1", "DLNA", "127.0.0.1", 8080, "http://127.0.0.1:8080/d.xml", 1, 10),
                new DiscoveredService("tv-2", "Roku", "127.0.0.2", 8060, "http://127.0.0.2:8060/", 2, 20));

        List<DiscoveredService> all = dao.getAll();
        assertEquals(2, all.size());
        // The service inserted second, tv-2, is expected first in getAll.
        assertEquals("tv-2", all.get(0).getUuid());
        assertEquals(8080, dao.findByUuid("tv-1").getPort());

        // Same uuid "tv-1" with a new address, port and last value (30).
        dao.insertAll(new DiscoveredService("tv-1", "DLNA", "127.0.0.3", 9090, "x", 1, 30));
        // The count stays at 2, so an insert with an existing uuid replaces the row instead of
        // adding one.
        assertEquals(2, dao.getAll().size());
        // The replaced tv-1 row now comes first and carries the new address.
        assertEquals("127.0.0.3", dao.getAll().get(0).getIpAddress());

        dao.delete(dao.findByUuid("tv-1"));
        assertNull(dao.findByUuid("tv-1"));
        assertEquals(1, dao.getAll().size());
    }
}
