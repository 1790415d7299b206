/*
 * Reads and writes the locally cached FAQ entries in the faq table through Room, with
 * suspend-style methods that each take a Continuation. Reads bind their arguments to a pooled
 * RoomSQLiteQuery, run through CoroutinesRoom.execute with a cancellation signal, and turn cursor
 * rows into FaqItemDB objects via readFaqs. Writes use the insertion adapter, one of three
 * SharedSQLiteStatement objects compiled once and reused, or, for removeAbsentFaqs, a statement
 * built per call. removeAllNotActualFaqs runs the inherited FaqDao cleanup inside withTransaction,
 * reaching it through the static invokeRemoveAllNotActualFaqs bridge.
 */
package ru.cyvezo.transport.cache.faq;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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

import ru.cyvezo.transport.api.models.faq.FaqListItem;
import ru.cyvezo.transport.cache.banner.DaoCallDispatcher;

/**
 * Room data access for the faq table. Rows are scoped by language, map and region, and every
 * write runs inside its own database transaction.
 */
public final class FaqDao_Impl extends FaqDao {
  /**
   * The single database that every statement, transaction and coroutine call in this class runs
   * against.
   */
  private final RoomDatabase __db;

  /**
   * Built once and shared by insertFaq and insertFaqs; it binds each FaqItemDB into the INSERT OR
   * REPLACE statement below.
   */
  private final EntityInsertionAdapter<FaqItemDB> __insertionAdapterOfFaqItemDB;

  /**
   * Each shared statement is compiled once and lent out by acquire; a caller must release it after
   * use or the next caller cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllFaqs;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualFaq;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFaqWeight;

  public FaqDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFaqItemDB = new EntityInsertionAdapter<FaqItemDB>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert that conflicts on a unique or primary key replace the old row
        // rather than fail, and nullif stores a fid of 0 as NULL.
        return "INSERT OR REPLACE INTO `faq` (`id`,`title`,`answer`,`language`,`updated`,`map`,`region`,`weight`,`fid`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, FaqItemDB value) {
        // Positions 1 to 9 follow the column order of the INSERT; the three text fields may be
        // null and are then bound as SQL NULL.
        statement.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getAnswer() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getAnswer());
        }
        if (value.getLanguage() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getLanguage());
        }
        statement.bindLong(5, value.getUpdated());
        statement.bindLong(6, value.getMap());
        statement.bindLong(7, value.getRegion());
        statement.bindLong(8, value.getWeight());
        // A fid of 0 bound here becomes NULL in the table through the nullif in the query.
        statement.bindLong(9, value.getFid());
      }
    };
    this.__preparedStmtOfRemoveAllFaqs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears one language, map and region slice of the table and leaves every other slice
        // untouched.
        final String _query = "DELETE FROM faq WHERE language = ? AND map = ? AND region = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualFaq = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by id and language only, so the row goes whatever its map or region, and only
        // when its stored updated value is strictly older than the given one.
        final String _query = "DELETE FROM faq WHERE id = ? AND language = ? AND updated < ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFaqWeight = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Filters by id alone, so the new weight reaches every row with that id, whatever its
        // language, map or region.
        final String _query = "UPDATE faq SET weight = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Lets the transaction callback in DaoCallDispatcher reach the inherited implementation.
  public static Object invokeRemoveAllNotActualFaqs(FaqDao_Impl dao, List faqs, int map, int region,
      String language, Continuation continuation) {
    // Static so a caller outside this class can start the inherited logic on a given DAO instance.
    return dao.callSuperRemoveAllNotActualFaqs(faqs, map, region, language, continuation);
  }

  private Object callSuperRemoveAllNotActualFaqs(List<FaqListItem> faqs, int map, int region,
      String language, Continuation<? super Unit> continuation) {
    // Calls the FaqDao implementation directly; calling removeAllNotActualFaqs here would reach
    // this class's override and open another transaction.
    return super.removeAllNotActualFaqs(faqs, map, region, language, continuation);
  }

  /**
   * The faq columns are plain strings and numbers, so no type converters are registered.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object getAllFaqIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> continuation) {
    // The query object comes from Room's pool and goes back to it through release in the finally
    // block once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM faq WHERE language = ? AND map = ? AND region = ?", 3);
    int _argIndex = 1;
    // A null language binds NULL, and language = NULL is never true in SQL, so the result is then
    // an empty list.
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, map);
    _argIndex = 3;
    _statement.bindLong(_argIndex, region);
    // The signal lets a cancelled coroutine stop the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false: this read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // The row count only sizes the list; rows are still read one by one.
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            // A NULL id becomes a null element rather than failing the read.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released only after the cursor is closed, so the pooled query is not reused while rows
          // are still being read.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getFaq(final int id, final String language, final int map, final int region,
      final Continuation<? super List<FaqItemDB>> continuation) {
    // ORDER BY weight sorts ascending, lowest weight first; a list comes back because several rows
    // may match.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM faq WHERE id = ? AND language = ? AND map = ? AND region = ? ORDER BY weight", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    _argIndex = 4;
    _statement.bindLong(_argIndex, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FaqItemDB>>() {
      @Override
      public List<FaqItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readFaqs(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllFaqs(final String language, final int map, final int region,
      final Continuation<? super List<FaqItemDB>> continuation) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM faq WHERE language = ? AND map = ? AND region = ? ORDER BY weight", 3);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, map);
    _argIndex = 3;
    _statement.bindLong(_argIndex, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The read runs inside a transaction, as the DAO method is marked @Transaction.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<FaqItemDB>>() {
      @Override
      public List<FaqItemDB> call() throws Exception {
        // setTransactionSuccessful is reached only after every row has been read, so an exception
        // while reading ends the transaction without it being marked successful.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
          try {
            final List<FaqItemDB> _result = readFaqs(_cursor);
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Looks up each column index by name once and then builds one FaqItemDB per row; the caller
   * still owns the cursor and must close it.
   */
  private static List<FaqItemDB> readFaqs(final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
    final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
    final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
    final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
    final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
    final int _cursorIndexOfFid = CursorUtil.getColumnIndexOrThrow(_cursor, "fid");
    // Returns an empty list when the cursor has no rows.
    final List<FaqItemDB> _result = new ArrayList<FaqItemDB>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final String _tmpTitle;
      if (_cursor.isNull(_cursorIndexOfTitle)) {
        _tmpTitle = null;
      } else {
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
      }
      final String _tmpAnswer;
      if (_cursor.isNull(_cursorIndexOfAnswer)) {
        _tmpAnswer = null;
      } else {
        _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
      }
      final String _tmpLanguage;
      if (_cursor.isNull(_cursorIndexOfLanguage)) {
        _tmpLanguage = null;
      } else {
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
      }
      // The constructor arguments follow the table's column order; title, answer and language may
      // be null, and the numeric columns are read directly.
      _result.add(new FaqItemDB(_cursor.getInt(_cursorIndexOfId), _tmpTitle, _tmpAnswer, _tmpLanguage,
          _cursor.getLong(_cursorIndexOfUpdated), _cursor.getInt(_cursorIndexOfMap),
          _cursor.getInt(_cursorIndexOfRegion), _cursor.getInt(_cursorIndexOfWeight),
          _cursor.getLong(_cursorIndexOfFid)));
    }
    return _result;
  }

  @Override
  public Object removeAllFaqs(final String language, final int map, final int region,
      final Continuation<? super Unit> continuation) {
    // The statement is borrowed inside the callable, so it stays in use only while the callable
    // runs.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllFaqs.acquire();
        int _argIndex = 1;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, map);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, region);
        // The arguments are bound before the transaction opens, and the statement is released only
        // after it has ended.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllFaqs.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object removeAbsentFaqs(final String language, final int map, final int region,
      final List<Integer> ids, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Built per call because the number of placeholders follows the list size; for ids [3, 7]
        // the SQL ends in id NOT IN (?,?), and those ids are bound at positions 4 and 5.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder().append("DELETE FROM faq WHERE language = ? AND map = ? AND region = ? AND id NOT IN (");
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        // Compiled per call and never shared, so there is nothing to release afterwards.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
        int _argIndex = 1;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, map);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 4;
        // Ids start at position 4, after language, map and region; a null id binds NULL, and NOT
        // IN against a list holding NULL is never true in SQL, so nothing is then deleted.
        for (Integer _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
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

  @Override
  public Object removeNotActualFaq(final int id, final String language, final long updated,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualFaq.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        // The comparison is strict: with a stored updated of 100, passing 100 keeps the row and
        // passing 101 deletes it.
        _stmt.bindLong(_argIndex, updated);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualFaq.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updateFaqWeight(final int id, final int weight,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFaqWeight.acquire();
        int _argIndex = 1;
        // Position 1 is the SET value and position 2 the WHERE id, the reverse of this method's
        // parameter order.
        _stmt.bindLong(_argIndex, weight);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateFaqWeight.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object insertFaq(final FaqItemDB faq, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Goes through the shared adapter, so a conflicting row is replaced.
          __insertionAdapterOfFaqItemDB.insert(faq);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertFaqs(final List<FaqItemDB> faqs,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction, so a failure partway stops every row of
          // the call from being committed.
          __insertionAdapterOfFaqItemDB.insert(faqs);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object removeAllNotActualFaqs(final List<FaqListItem> faqs, final int map,
      final int region, final String language, final Continuation<? super Unit> continuation) {
    // The inherited cleanup runs inside one Room transaction; kind 1 routes back into this DAO.
    return RoomDatabaseKt.withTransaction(__db, new DaoCallDispatcher(this, faqs, map, region, language, 1), continuation);
  }
}
