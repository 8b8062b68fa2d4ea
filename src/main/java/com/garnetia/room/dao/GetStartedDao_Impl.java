/*
 * Implements the DAO for the GetStartedEntity table on a Room database. Two statement adapters
 * turn an entity's id and five booleans into statement parameters. The insert and update methods
 * each run one adapter inside their own transaction. The read method returns a Flow that queries
 * the whole table again whenever the table is reported changed. Both adapters are built once in
 * the constructor and reused on every call.
 */
package com.garnetia.room.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.garnetia.room.entity.GetStartedEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GetStartedDao_Impl implements GetStartedDao {
  // The database that owns the transactions, queries and change tracking used by every method
  // below.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<GetStartedEntity> __insertionAdapterOfGetStartedEntity;

  private final EntityDeletionOrUpdateAdapter<GetStartedEntity> __updateAdapterOfGetStartedEntity;

  public GetStartedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGetStartedEntity = new EntityInsertionAdapter<GetStartedEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so the autoincrement key assigns a fresh id.
        // Any other id, say 5, replaces the existing row 5 through OR REPLACE instead of failing.
        return "INSERT OR REPLACE INTO `GetStartedEntity` (`id`,`EmergencyContact`,`ActivateProtection`,`SetupAccount`,`EnableFakeShutdown`,`TrackWebsiteData`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GetStartedEntity value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false,
        // matching the INTEGER columns.
        _tmp = value.getEmergencyContact() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getActivateProtection() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSetupAccount() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getEnableFakeShutdown() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getTrackWebsiteData() ? 1 : 0;
        stmt.bindLong(6, _tmp_4);
      }
    };
    this.__updateAdapterOfGetStartedEntity = new EntityDeletionOrUpdateAdapter<GetStartedEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, as the new value and as the WHERE match, so the row is found by
        // its current id and its key is left unchanged.
        return "UPDATE OR REPLACE `GetStartedEntity` SET `id` = ?,`EmergencyContact` = ?,`ActivateProtection` = ?,`SetupAccount` = ?,`EnableFakeShutdown` = ?,`TrackWebsiteData` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GetStartedEntity value) {
        stmt.bindLong(1, value.getId());
        final int _tmp;
        _tmp = value.getEmergencyContact() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        final int _tmp_1;
        _tmp_1 = value.getActivateProtection() ? 1 : 0;
        stmt.bindLong(3, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSetupAccount() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.getEnableFakeShutdown() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getTrackWebsiteData() ? 1 : 0;
        stmt.bindLong(6, _tmp_4);
        // This seventh parameter fills the WHERE clause. An entity whose id matches no row updates
        // nothing.
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public void insertDetails(final GetStartedEntity getStartedEntity) {
    // Throws if called while a suspending transaction is active, because this blocking call would
    // not join it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGetStartedEntity.insert(getStartedEntity);
      // Marking success before endTransaction commits the write. If insert throws, the finally
      // block ends the transaction without the mark and the insert is rolled back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateDetails(final GetStartedEntity getStartedEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here, so a missing row gives
      // no signal.
      __updateAdapterOfGetStartedEntity.handle(getStartedEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<List<GetStartedEntity>> getStartedDetails() {
    final String _sql = "SELECT * FROM GetStartedEntity";
    // The query has no bind parameters, so the statement is acquired with an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // inTransaction is false and the watched table list holds only GetStartedEntity, so the
    // callable is run again on each reported change to that table and emits a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"GetStartedEntity"}, new Callable<List<GetStartedEntity>>() {
      @Override
      public List<GetStartedEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once per query, and a missing column throws instead of
          // reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmergencyContact = CursorUtil.getColumnIndexOrThrow(_cursor, "EmergencyContact");
          final int _cursorIndexOfActivateProtection = CursorUtil.getColumnIndexOrThrow(_cursor, "ActivateProtection");
          final int _cursorIndexOfSetupAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "SetupAccount");
          final int _cursorIndexOfEnableFakeShutdown = CursorUtil.getColumnIndexOrThrow(_cursor, "EnableFakeShutdown");
          final int _cursorIndexOfTrackWebsiteData = CursorUtil.getColumnIndexOrThrow(_cursor, "TrackWebsiteData");
          // Sized to the row count. An empty table yields an empty list, never null.
          final List<GetStartedEntity> _result = new ArrayList<GetStartedEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GetStartedEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final boolean _tmpEmergencyContact;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmergencyContact);
            // Any nonzero stored value reads as true, so 2 would also become true.
            _tmpEmergencyContact = _tmp != 0;
            final boolean _tmpActivateProtection;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfActivateProtection);
            _tmpActivateProtection = _tmp_1 != 0;
            final boolean _tmpSetupAccount;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfSetupAccount);
            _tmpSetupAccount = _tmp_2 != 0;
            final boolean _tmpEnableFakeShutdown;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEnableFakeShutdown);
            _tmpEnableFakeShutdown = _tmp_3 != 0;
            final boolean _tmpTrackWebsiteData;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfTrackWebsiteData);
            _tmpTrackWebsiteData = _tmp_4 != 0;
            // The constructor takes the id followed by the five flags in the same order as the
            // table columns.
            _item = new GetStartedEntity(_tmpId,_tmpEmergencyContact,_tmpActivateProtection,_tmpSetupAccount,_tmpEnableFakeShutdown,_tmpTrackWebsiteData);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on both normal return and exception, because the Flow may run
          // this callable many times.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared statement is released only when this callable is finalized, not after each
        // query, because every emission of the Flow reuses it.
        _statement.release();
      }
    });
  }

  // The DAO needs no type converters, so the database registers an empty list for it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
