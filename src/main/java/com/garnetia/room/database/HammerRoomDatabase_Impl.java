/*
 * Supplies the Room database for the GetStartedEntity table. The open helper's delegate creates
 * the tables, validates the schema on open and notifies registered callbacks. The invalidation
 * tracker watches that table so DAO Flows are queried again after writes. clearAllTables wipes the
 * rows and compacts the file. The DAO is created lazily, once per database instance.
 */
package com.garnetia.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.garnetia.room.dao.GetStartedDao;
import com.garnetia.room.dao.GetStartedDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HammerRoomDatabase_Impl extends HammerRoomDatabase {
  // Volatile so that the double-checked creation in getStartedDao publishes a fully built DAO to
  // other threads.
  private volatile GetStartedDao _getStartedDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate declares schema version 1. The first hash passed after it is the same string
    // written into room_master_table, which lets the open helper compare the stored schema
    // identity with the expected one when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AUTOINCREMENT on id is what lets the insert adapter's NULL id receive a newly assigned
        // key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GetStartedEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EmergencyContact` INTEGER NOT NULL, `ActivateProtection` INTEGER NOT NULL, `SetupAccount` INTEGER NOT NULL, `EnableFakeShutdown` INTEGER NOT NULL, `TrackWebsiteData` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master table holds one row at a fixed id, and OR REPLACE overwrites it rather than
        // adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fcd0cd8d221906214a1d89a75d1ecb12')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table discards all rows, and the registered callbacks are told a
        // destructive migration happened.
        _db.execSQL("DROP TABLE IF EXISTS `GetStartedEntity`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is recorded and change tracking is set up on it before user callbacks
        // run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text search sync triggers before a migration. This schema defines no
        // full-text tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected columns: all are INTEGER and NOT NULL. id has primary key position 1, and the
        // others have 0, meaning they are not part of the key.
        final HashMap<String, TableInfo.Column> _columnsGetStartedEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsGetStartedEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGetStartedEntity.put("EmergencyContact", new TableInfo.Column("EmergencyContact", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGetStartedEntity.put("ActivateProtection", new TableInfo.Column("ActivateProtection", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGetStartedEntity.put("SetupAccount", new TableInfo.Column("SetupAccount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGetStartedEntity.put("EnableFakeShutdown", new TableInfo.Column("EnableFakeShutdown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGetStartedEntity.put("TrackWebsiteData", new TableInfo.Column("TrackWebsiteData", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGetStartedEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGetStartedEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGetStartedEntity = new TableInfo("GetStartedEntity", _columnsGetStartedEntity, _foreignKeysGetStartedEntity, _indicesGetStartedEntity);
        // Reads the columns, foreign keys and indices the file actually has on disk and compares
        // them with the expected set.
        final TableInfo _existingGetStartedEntity = TableInfo.read(_db, "GetStartedEntity");
        if (! _infoGetStartedEntity.equals(_existingGetStartedEntity)) {
          // A false result carries the expected and found descriptions and makes the open fail
          // instead of using a mismatched table.
          return new RoomOpenHelper.ValidationResult(false, "GetStartedEntity(com.garnetia.room.entity.GetStartedEntity).\n"
                  + " Expected:\n" + _infoGetStartedEntity + "\n"
                  + " Found:\n" + _existingGetStartedEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "fcd0cd8d221906214a1d89a75d1ecb12", "05044e50313e725737800a614166da7f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory builds the SQLite helper, with the callback above wired in.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, and GetStartedEntity is the only observed table, so
    // only writes to it trigger DAO Flows.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "GetStartedEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `GetStartedEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the logged changes into the main
      // file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps each DAO to the converters it needs, here an empty list.
    _typeConvertersMap.put(GetStartedDao.class, GetStartedDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto migrations are declared, so an empty list is returned.
    return Arrays.asList();
  }

  @Override
  public GetStartedDao getStartedDao() {
    // Double-checked creation: the unsynchronized read skips the lock once the DAO exists. The
    // check inside the lock stops two threads from each building one.
    if (_getStartedDao != null) {
      return _getStartedDao;
    } else {
      synchronized(this) {
        if(_getStartedDao == null) {
          _getStartedDao = new GetStartedDao_Impl(this);
        }
        return _getStartedDao;
      }
    }
  }
}
