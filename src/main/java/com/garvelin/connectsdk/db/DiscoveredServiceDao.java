/*
 * Room query interface for DiscoveredService rows: list all by most recent update, look one up by
 * uuid, upsert, and delete.
 */
package com.garvelin.connectsdk.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface DiscoveredServiceDao {
    @Query("SELECT * FROM discoveredservice ORDER BY updated DESC")
    List<DiscoveredService> getAll();

    @Query("SELECT * from discoveredservice where uuid = :uuid LIMIT 1")
    DiscoveredService findByUuid(String uuid);

    /**
     * REPLACE makes an insert with an existing uuid overwrite that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(DiscoveredService... followedResources);


    @Delete
    void delete(DiscoveredService followedResource);


}
