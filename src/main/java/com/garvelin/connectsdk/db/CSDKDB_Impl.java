/*
 * Concrete Room database that builds the SQLite open helper and lazily supplies the DAO.
 * createOpenHelper wraps a RoomOpenHelper delegate whose callbacks create, drop and validate the
 * DiscoveredService table and record the schema identity hash. It then hands that callback to the
 * helper factory from the configuration. onOpen stores the opened database and starts the
 * invalidation tracker, which createInvalidationTracker limits to the one table.
 * getDiscoveredServiceDao builds one DAO per database instance on first use.
 */
package com.garvelin.connectsdk.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class CSDKDB_Impl extends CSDKDB {
  /**
   * Volatile so that a DAO published inside the synchronized block is seen fully built by threads
   * that read it without the lock.
   */
  private volatile DiscoveredServiceDao _discoveredServiceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 must match the version in the @Database annotation; the trailing
    // constructor argument is the identity hash that Room compares with the one stored in
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // NOT NULL is on uuid and on the primitive columns port, added and updated; the other
        // three String columns accept null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DiscoveredService` (`uuid` TEXT NOT NULL, `serviceFilter` TEXT, `ipAddress` TEXT, `port` INTEGER NOT NULL, `location` TEXT, `added` INTEGER NOT NULL, `updated` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single hash row, and its value must equal the
        // hash passed to RoomOpenHelper, since Room treats a mismatch as a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"9566b7f183362c98358f3d283fa29dd5\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table stays and is rewritten when
        // createAllTables next runs.
        _db.execSQL("DROP TABLE IF EXISTS `DiscoveredService`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks stays null when no RoomDatabase.Callback was registered, hence the guard
        // before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the tracker setup and the registered callbacks run, so code
        // reached from them finds it set.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDiscoveredService = new HashMap<String, TableInfo.Column>(7);
        // Column arguments are name, SQLite type, notNull and primary-key position; uuid is
        // position 1 of the key and every other column is 0.
        _columnsDiscoveredService.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1));
        _columnsDiscoveredService.put("serviceFilter", new TableInfo.Column("serviceFilter", "TEXT", false, 0));
        _columnsDiscoveredService.put("ipAddress", new TableInfo.Column("ipAddress", "TEXT", false, 0));
        _columnsDiscoveredService.put("port", new TableInfo.Column("port", "INTEGER", true, 0));
        _columnsDiscoveredService.put("location", new TableInfo.Column("location", "TEXT", false, 0));
        _columnsDiscoveredService.put("added", new TableInfo.Column("added", "INTEGER", true, 0));
        _columnsDiscoveredService.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiscoveredService = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiscoveredService = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDiscoveredService = new TableInfo("DiscoveredService", _columnsDiscoveredService, _foreignKeysDiscoveredService, _indicesDiscoveredService);
        final TableInfo _existingDiscoveredService = TableInfo.read(_db, "DiscoveredService");
        // A migration that left, for example, port nullable would read back a different Column,
        // fail this equality and throw with both schemas in the message.
        if (! _infoDiscoveredService.equals(_existingDiscoveredService)) {
          throw new IllegalStateException("Migration didn't properly handle DiscoveredService(com.garvelin.connectsdk.db.DiscoveredService).\n"
                  + " Expected:\n" + _infoDiscoveredService + "\n"
                  + " Found:\n" + _existingDiscoveredService);
        }
      }
    }, "9566b7f183362c98358f3d283fa29dd5");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    // The helper comes from the factory held in the configuration, so the caller chooses which
    // SQLite implementation backs it.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the DiscoveredService table is watched for changes.
    return new InvalidationTracker(this, "DiscoveredService");
  }

  @Override
  public DiscoveredServiceDao getDiscoveredServiceDao() {
    // Double-checked locking: the unlocked read skips the monitor once the DAO exists, and the
    // second check inside stops two threads from each creating one.
    if (_discoveredServiceDao != null) {
      return _discoveredServiceDao;
    } else {
      synchronized(this) {
        if(_discoveredServiceDao == null) {
          _discoveredServiceDao = new DiscoveredServiceDaoImpl(this);
        }
        return _discoveredServiceDao;
      }
    }
  }
}
