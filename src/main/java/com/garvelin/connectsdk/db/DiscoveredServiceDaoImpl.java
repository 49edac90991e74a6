/*
 * Implements the DAO by binding entity fields into prepared SQLite statements on the shared
 * RoomDatabase. The constructor prepares an insertion adapter and a deletion adapter, whose bind
 * methods map getters to statement positions. insertAll and delete run these adapters inside a
 * transaction. getAll and findByUuid acquire a pooled RoomSQLiteQuery, read the cursor by column
 * name into new DiscoveredService objects, and close the cursor and release the query in finally.
 */
package com.garvelin.connectsdk.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class DiscoveredServiceDaoImpl implements DiscoveredServiceDao {
  /**
   * Database that every method uses for transactions and queries; both adapters are built on it
   * too.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDiscoveredService;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDiscoveredService;

  public DiscoveredServiceDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: bind positions 1 to 7 follow the column list in createQuery, so reordering
    // one requires reordering the other.
    this.__insertionAdapterOfDiscoveredService = new EntityInsertionAdapter<DiscoveredService>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DiscoveredService`(`uuid`,`serviceFilter`,`ipAddress`,`port`,`location`,`added`,`updated`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiscoveredService value) {
        // Nullable Strings go through bindNull; uuid is bound the same way, so a null uuid reaches
        // SQLite and is rejected by its NOT NULL constraint.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getServiceFilter() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getServiceFilter());
        }
        if (value.getIpAddress() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIpAddress());
        }
        // Primitive fields are bound directly as longs; the int port widens without loss.
        stmt.bindLong(4, value.getPort());
        if (value.getLocation() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLocation());
        }
        stmt.bindLong(6, value.getAdded());
        stmt.bindLong(7, value.getUpdated());
      }
    };
    // Delete adapter matches on the primary key alone, so only the uuid of the passed object
    // matters.
    this.__deletionAdapterOfDiscoveredService = new EntityDeletionOrUpdateAdapter<DiscoveredService>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DiscoveredService` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiscoveredService value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
  }

  @Override
  public void insertAll(DiscoveredService... followedResources) {
    // The transaction makes a multi-row insert all-or-nothing: if any row throws, endTransaction
    // runs without setTransactionSuccessful and the batch rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiscoveredService.insert(followedResources);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DiscoveredService followedResource) {
    __db.beginTransaction();
    try {
      // handle binds the uuid and runs the DELETE; a uuid with no stored row deletes nothing and
      // raises no error.
      __deletionAdapterOfDiscoveredService.handle(followedResource);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DiscoveredService> getAll() {
    final String _sql = "SELECT * FROM discoveredservice ORDER BY updated DESC";
    // Acquires a pooled query with 0 arguments; the release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name, so SELECT * column order does not matter; a missing column
      // makes getColumnIndexOrThrow throw.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfServiceFilter = _cursor.getColumnIndexOrThrow("serviceFilter");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ipAddress");
      final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfAdded = _cursor.getColumnIndexOrThrow("added");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      // Presized to the row count; rows arrive ordered by updated, largest first, and the list
      // keeps that order.
      final List<DiscoveredService> _result = new ArrayList<DiscoveredService>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DiscoveredService _item;
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpServiceFilter;
        _tmpServiceFilter = _cursor.getString(_cursorIndexOfServiceFilter);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        final int _tmpPort;
        _tmpPort = _cursor.getInt(_cursorIndexOfPort);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _item = new DiscoveredService(_tmpUuid,_tmpServiceFilter,_tmpIpAddress,_tmpPort,_tmpLocation,_tmpAdded,_tmpUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released, and both run even when reading a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DiscoveredService findByUuid(String uuid) {
    final String _sql = "SELECT * from discoveredservice where uuid = ? LIMIT 1";
    // One bind argument: the uuid at position 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, and uuid = NULL matches no row in SQL, so the method then returns
    // null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfServiceFilter = _cursor.getColumnIndexOrThrow("serviceFilter");
      final int _cursorIndexOfIpAddress = _cursor.getColumnIndexOrThrow("ipAddress");
      final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
      final int _cursorIndexOfLocation = _cursor.getColumnIndexOrThrow("location");
      final int _cursorIndexOfAdded = _cursor.getColumnIndexOrThrow("added");
      final int _cursorIndexOfUpdated = _cursor.getColumnIndexOrThrow("updated");
      final DiscoveredService _result;
      // moveToFirst is false on an empty result; LIMIT 1 means at most one row is read.
      if(_cursor.moveToFirst()) {
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        final String _tmpServiceFilter;
        _tmpServiceFilter = _cursor.getString(_cursorIndexOfServiceFilter);
        final String _tmpIpAddress;
        _tmpIpAddress = _cursor.getString(_cursorIndexOfIpAddress);
        final int _tmpPort;
        _tmpPort = _cursor.getInt(_cursorIndexOfPort);
        final String _tmpLocation;
        _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
        final long _tmpAdded;
        _tmpAdded = _cursor.getLong(_cursorIndexOfAdded);
        final long _tmpUpdated;
        _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
        _result = new DiscoveredService(_tmpUuid,_tmpServiceFilter,_tmpIpAddress,_tmpPort,_tmpLocation,_tmpAdded,_tmpUpdated);
      } else {
        // No match yields null rather than an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
