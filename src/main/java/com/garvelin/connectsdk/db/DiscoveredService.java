/*
 * Row object for the DiscoveredService table: one record keyed by uuid with a filter, address,
 * port, location and two long timestamps. The DAO writes rows by reading the getters and rebuilds
 * them through the seven-argument constructor, following its parameter order.
 */
package com.garvelin.connectsdk.db;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity
public class DiscoveredService {

    /**
     * Used for debug text only; String fields appear in single quotes and numeric fields bare.
     */
    @Override
    public String toString() {
        return "DiscoveredService{" +
                "uuid='" + uuid + '\'' +
                ", serviceFilter='" + serviceFilter + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", port=" + port +
                ", location='" + location + '\'' +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    /**
     * Primary key: inserting another row with the same uuid replaces this one, and the column
     * rejects null.
     */
    @PrimaryKey
    @NonNull
    private String uuid;

    @ColumnInfo(name = "serviceFilter")
    private String serviceFilter;

    @ColumnInfo(name = "ipAddress")
    private String ipAddress;

    /**
     * Primitive, so the generated column is INTEGER NOT NULL.
     */
    @ColumnInfo(name = "port")
    private int port;

    @ColumnInfo(name = "location")
    private String location;

    /**
     * added and updated are plain longs with no unit fixed in this class; getAll orders rows by
     * updated, largest first.
     */
    @ColumnInfo(name = "added")
    private long added;

    @ColumnInfo(name = "updated")
    private long updated;

    /**
     * No validation happens here: a null uuid is accepted and only fails when the NOT NULL column
     * is written.
     */
    public DiscoveredService(String uuid,
                             String serviceFilter,
                             String ipAddress,
                             int port,
                             String location,
                             long added,
                             long updated) {
        this.uuid = uuid;
        this.serviceFilter = serviceFilter;
        this.ipAddress = ipAddress;
        this.port = port;
        this.location = location;
        this.added = added;
        this.updated = updated;
    }

    public long getAdded() {
        return added;
    }

    public long getUpdated() {
        return updated;
    }

    public String getUuid() {
        return uuid;
    }

    public String getServiceFilter() {
        return serviceFilter;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public String getLocation() {
        return location;
    }
}
