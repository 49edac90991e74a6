/*
 * Room database definition with a single DiscoveredService table at schema version 1, handing out
 * its DAO.
 */
package com.garvelin.connectsdk.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = DiscoveredService.class, version = 1)
public abstract class CSDKDB extends RoomDatabase{

    public abstract DiscoveredServiceDao getDiscoveredServiceDao();



}
