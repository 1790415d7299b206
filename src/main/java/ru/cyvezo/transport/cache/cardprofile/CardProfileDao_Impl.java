/*
 * Implements card profile storage on Room. Every method hands a Callable to
 * CoroutinesRoom.execute, which runs it on the database's executor and gives Kotlin callers the
 * suspend result (the value, or the coroutine suspension marker). Reads bind region, language and
 * ids into pooled RoomSQLiteQuery objects, map each cursor row into a CardProfileItemDB by column
 * name, and sort by pid descending. Writes go through one insertion adapter, one shared delete
 * statement or a per-call compiled delete. Each write sits between beginTransaction,
 * setTransactionSuccessful and endTransaction, so an exception rolls the change back. All methods
 * share the one RoomDatabase passed to the constructor.
 */
package ru.cyvezo.transport.cache.cardprofile;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Queries whose argument count can vary are built fresh inside each call. Only the insert adapter
 * and the delete-by-key statement are kept and reused across calls.
 */
public final class CardProfileDao_Impl extends CardProfileDao {
  /**
   * Database that every statement compiles against and every transaction runs on; CoroutinesRoom
   * also takes its executors from it.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled INSERT OR REPLACE for card_profile. The single-item and list overloads of
   * insert both bind each entity through bind below.
   */
  private final EntityInsertionAdapter<CardProfileItemDB> __insertionAdapterOfCardProfileItemDB;

  /**
   * Reusable DELETE keyed by region, language and id. removeProfile must acquire it and release it
   * after use so that a later call can reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveProfile;

  public CardProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCardProfileItemDB = new EntityInsertionAdapter<CardProfileItemDB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that conflicts on a unique or primary key and writes
        // the new one, so re-inserting a profile overwrites it. nullif(?, 0) turns a pid of 0 into
        // NULL, so the value 0 is never written; the row gets NULL, or whatever the table
        // definition supplies for NULL in that column.
        return "INSERT OR REPLACE INTO `card_profile` (`id`,`name`,`period`,`issuePrice`,`extendPrice`,`color`,`language`,`region`,`pid`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, CardProfileItemDB value) {
        // Bind positions follow the column list in createQuery: 1 id, 2 name, 3 period, 4
        // issuePrice, 5 extendPrice, 6 color, 7 language, 8 region, 9 pid. Reordering either side
        // silently swaps columns.
        statement.bindLong(1, value.getId());
        // A null name is bound as SQL NULL rather than as text; language at position 7 gets the
        // same treatment.
        if (value.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getName());
        }
        statement.bindLong(3, value.getPeriod());
        statement.bindLong(4, value.getIssuePrice());
        statement.bindLong(5, value.getExtendPrice());
        statement.bindLong(6, value.getColor());
        if (value.getLanguage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getLanguage());
        }
        statement.bindLong(8, value.getRegion());
        // pid is a long, unlike the int fields; a 0 here is what the nullif in the SQL replaces
        // with NULL.
        statement.bindLong(9, value.getPid());
      }
    };
    this.__preparedStmtOfRemoveProfile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Parameter order is region, language, id; removeProfile binds them in exactly this order.
        final String _query = "DELETE FROM card_profile WHERE region = ? AND language = ? AND id = ?";
        return _query;
      }
    };
  }

  /**
   * Every column maps to int, long or String, so no type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns every row for one id in one region and language, not a single row: several rows may
   * share that key and differ by pid, highest pid first. A null language binds NULL, and language
   * = NULL is never true in SQL, so the list is then empty.
   */
  @Override
  public Object getProfile(final int id, final String language, final int region,
      final Continuation<? super List<CardProfileItemDB>> continuation) {
    final String _sql = "SELECT * FROM card_profile WHERE region = ? AND language = ? AND id = ? ORDER BY pid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds id at index 3 and creates the cancellation signal
    _statement.bindLong(3, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without a surrounding transaction. The cancellation signal lets a
    // cancelled coroutine abort the query while it is running.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Column positions are looked up by name once, before the loop, and the lookup throws if
          // a column is absent. This keeps the mapping correct even though the query uses SELECT
          // *.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          // Pre-sized from the row count so the list does not grow while rows are added; zero rows
          // yields an empty list, not null.
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            // SQL NULL in name becomes a Kotlin null; the int columns are read with getInt and
            // have no such check.
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            // pid is read as a long to match how insert binds it.
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            // Constructor arguments follow the entity's column order: id, name, period,
            // issuePrice, extendPrice, color, language, region, pid.
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even when mapping throws. Closing the cursor and then releasing the pooled query
          // returns it to Room's pool, so _statement must not be touched after this.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Fetches profiles for several ids at once. The SQL is built per call because the number of
   * placeholders equals ids.size(). Example: ids [5, 7, 9] gives "... id IN (?,?,?) ORDER BY pid
   * DESC", 5 arguments, with region at 1, language at 2 and the ids at 3 to 5.
   */
  @Override
  public Object getProfiles(final List<Integer> ids, final String language, final int region,
      final Continuation<? super List<CardProfileItemDB>> continuation) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder().append("SELECT * FROM card_profile WHERE region = ? AND language = ? AND id IN (");
    // A null list throws here, before any query is built.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY pid DESC");
    final String _sql = _stringBuilder.toString();
    // Two fixed arguments (region, language) plus one per id; acquire needs this count to size the
    // argument slots.
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    for (Integer _item : ids) {
      // A null entry binds NULL, which equals no id, so it only adds a placeholder that matches
      // nothing.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // Same read path and row mapping as getProfile; only the WHERE clause differs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item_1;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item_1 = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * true runs the work on the transaction path. The explicit transaction inside makes the insert
   * commit only if no exception is thrown.
   */
  @Override
  public Object insertProfile(final CardProfileItemDB item,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Replaces any row that conflicts on a key, so this call acts as insert-or-update.
          __insertionAdapterOfCardProfileItemDB.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * The whole list is written in one transaction, so if any insert throws, none of the items are
   * kept. An empty list commits a transaction that writes nothing.
   */
  @Override
  public Object insertProfiles(final List<CardProfileItemDB> items,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCardProfileItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Deletes every row in the region whose id is not in actualIds, across all languages, since
   * language is not filtered. Example: region 2 with ids [10, 11] builds "DELETE FROM card_profile
   * WHERE region = ? AND id NOT IN (?,?)" and removes region 2 rows with any other id.
   */
  @Override
  public Object removeAbsentProfiles(final int region, final List<Integer> actualIds,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder().append("DELETE FROM card_profile WHERE region = ? AND id NOT IN (");
        StringUtil.appendPlaceholders(_stringBuilder, actualIds.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled per call, not cached like the removeProfile statement, because the placeholder
        // count changes with the list size.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        // Ids are bound from position 2 on, after region. A null entry makes NOT IN evaluate to
        // NULL for ids not otherwise listed, and such rows are not deleted.
        for (Integer _item : actualIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // The transaction opens only after the SQL is compiled and bound; the delete itself is the
        // only step inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Removes all rows with this region, language and id, whatever their pid. A null language binds
   * NULL, which matches nothing, so nothing is deleted.
   */
  @Override
  public Object removeProfile(final int id, final String language, final int region,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Hands out the shared compiled statement; it must be returned through release below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveProfile.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction inside finally, so the shared statement is freed even
          // when the delete throws.
          __preparedStmtOfRemoveProfile.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Returns every profile in one region and language, all ids, highest pid first. A null language
   * returns an empty list for the same reason as in getProfile.
   */
  @Override
  public Object getProfiles(final String language, final int region,
      final Continuation<? super List<CardProfileItemDB>> continuation) {
    final String _sql = "SELECT * FROM card_profile WHERE region = ? AND language = ? ORDER BY pid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // Same read path and row mapping as the other reads; this query binds two arguments.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Returns every profile in the region across all languages. In SQLite, NULL sorts below any
   * value, so rows whose pid is NULL come last in this descending order.
   */
  @Override
  public Object getProfiles(final int region,
      final Continuation<? super List<CardProfileItemDB>> continuation) {
    final String _sql = "SELECT * FROM card_profile WHERE region = ? ORDER BY pid DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds region at index 1 and creates the cancellation signal
    _statement.bindLong(1, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardProfileItemDB>>() {
      @Override
      public List<CardProfileItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPeriod = CursorUtil.getColumnIndexOrThrow(_cursor, "period");
          final int _cursorIndexOfIssuePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "issuePrice");
          final int _cursorIndexOfExtendPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "extendPrice");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfPid = CursorUtil.getColumnIndexOrThrow(_cursor, "pid");
          final List<CardProfileItemDB> _result = new ArrayList<CardProfileItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CardProfileItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpPeriod;
            _tmpPeriod = _cursor.getInt(_cursorIndexOfPeriod);
            final int _tmpIssuePrice;
            _tmpIssuePrice = _cursor.getInt(_cursorIndexOfIssuePrice);
            final int _tmpExtendPrice;
            _tmpExtendPrice = _cursor.getInt(_cursorIndexOfExtendPrice);
            final int _tmpColor;
            _tmpColor = _cursor.getInt(_cursorIndexOfColor);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final long _tmpPid;
            _tmpPid = _cursor.getLong(_cursorIndexOfPid);
            _item = new CardProfileItemDB(_tmpId,_tmpName,_tmpPeriod,_tmpIssuePrice,_tmpExtendPrice,_tmpColor,_tmpLanguage,_tmpRegion,_tmpPid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the other reads, closing the cursor and releasing the pooled query happen even
          // when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
