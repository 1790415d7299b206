/*
 * Implements the news cache's data access over a Room database. Each method binds its arguments to
 * SQL against the single news table and runs it as a suspending call through CoroutinesRoom:
 * writes run inside an explicit transaction, reads run as cancellable queries. Many filters scope
 * rows to one region and language, and to rows whose map is 0 or the requested map. Reads turn
 * cursor rows into NewsItemDB or NewsListItemDB objects, mapping 0/1 integers to booleans. The
 * multi-step maintenance methods run the inherited NewsDao logic inside withTransaction, through
 * small callback objects and the static bridge methods, so all their steps commit or roll back
 * together.
 */
package ru.cyvezo.transport.cache.news;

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

import ru.cyvezo.transport.api.models.news.NewsListItem;
import ru.cyvezo.transport.api.models.news.NewsPinnedListItem;
import ru.cyvezo.transport.cache.banner.DaoCallDispatcher;
import ru.cyvezo.transport.cache.map.MapDaoInvoker;

/**
 * Keeps one shared compiled statement per fixed write query, built in the constructor and reused
 * on every call. Queries whose SQL depends on the input, such as removeAbsentNews, are compiled
 * per call instead.
 */
public final class NewsDao_Impl extends NewsDao {
  /**
   * Every statement is compiled against this database and every transaction begins on it; the same
   * instance is passed to CoroutinesRoom and withTransaction.
   */
  private final RoomDatabase __db;

  /**
   * Writes NewsItemDB rows with INSERT OR REPLACE, so a row that conflicts with an existing key
   * replaces it instead of failing the insert.
   */
  private final EntityInsertionAdapter<NewsItemDB> __insertionAdapterOfNewsItemDB;

  /**
   * Each SharedSQLiteStatement field serves exactly one method below, which acquires it, binds,
   * executes inside a transaction and releases it in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualNews;

  /**
   * Backs removeNewsOlderWhen: a cutoff by id and created time within one region, language and map
   * scope.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveNewsOlderWhen;

  /**
   * Backs the scoped removeAllNews overload; the unscoped overload uses the _1 field instead.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllNews;

  /**
   * Backs the parameterless removeAllNews, which deletes with no WHERE clause at all.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllNews_1;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNews;

  /**
   * Backs setReadForNews, which filters by id alone.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetReadForNews;

  /**
   * Backs setPinnedForNews, which filters by id plus the usual region, language and map scope.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetPinnedForNews;

  public NewsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter's createQuery and bind must agree on column order; insertNews uses it for both
    // the single item and the list.
    this.__insertionAdapterOfNewsItemDB = new EntityInsertionAdapter<NewsItemDB>(__db) {
      @Override
      public String createQuery() {
        // Twelve placeholders, in the order bind fills them. The last wraps nid in nullif, so a
        // nid of 0 is written as NULL: getNid() 0 stores NULL, while 7 stores 7.
        return "INSERT OR REPLACE INTO `news` (`id`,`title`,`description`,`created`,`updated`,`language`,`pinned`,`read`,`map`,`region`,`category`,`nid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, NewsItemDB value) {
        // Placeholder indexes are 1-based and must match the column list in createQuery.
        // Reordering either side writes values into the wrong columns without any error.
        statement.bindLong(1, value.getId());
        // Nullable strings go through bindNull, because bindString does not accept null. The same
        // check repeats for description, language and category.
        if (value.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getDescription());
        }
        // created and updated are primitive longs, so they are bound directly with no null check.
        statement.bindLong(4, value.getCreated());
        statement.bindLong(5, value.getUpdated());
        if (value.getLanguage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getLanguage());
        }
        // Booleans are stored as integers: true becomes 1 and false 0. The readers below turn them
        // back with != 0.
        final int _tmp = value.getPinned() ? 1 : 0;
        statement.bindLong(7, _tmp);
        final int _tmp_1 = value.getRead() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        statement.bindLong(9, value.getMap());
        statement.bindLong(10, value.getRegion());
        if (value.getCategory() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getCategory());
        }
        // The raw nid is bound here; the nullif in the SQL performs the zero-to-NULL step, not
        // this code.
        statement.bindLong(12, value.getNid());
      }
    };
    this.__preparedStmtOfRemoveNotActualNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes the row for one id and language only when its updated stamp differs from the
        // given one. Example: id 12, language ru, updated 500 removes a ru row for 12 stamped 400
        // but keeps one stamped 500.
        final String _query = "DELETE FROM news WHERE id = ? AND language = ?  AND updated != ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNewsOlderWhen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both cutoffs must hold together. Example: id 50, created 1000 deletes a row with id 40
        // created 900, but keeps id 40 created 1200 and id 60 created 900.
        final String _query = "DELETE FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND id < ? AND created < ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // map IN (0,?) matches rows tagged 0 as well as the given map. With map 3, rows of map 0
        // and map 3 are deleted while map 5 stays.
        final String _query = "DELETE FROM news WHERE region = ? AND language = ? AND map IN (0,?)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllNews_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM news";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes a single id within the scope; the same id stored under another region, language
        // or map stays.
        final String _query = "DELETE FROM news WHERE id = ? AND region = ? AND language = ? AND map IN (0,?)";
        return _query;
      }
    };
    this.__preparedStmtOfSetReadForNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No region, language or map filter here, so every stored copy of the id gets the new read
        // value.
        final String _query = "UPDATE news SET read = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetPinnedForNews = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Unlike the read flag, pinned is scoped like the list queries, so the same id under
        // another region or language keeps its own flag.
        final String _query = "UPDATE news SET pinned = ? WHERE id = ? AND region = ? AND language = ? AND map IN (0,?)";
        return _query;
      }
    };
  }

  // Static bridges that the transaction callbacks (NewsCountInvoker, NewsItemInvoker,
  // MapDaoInvoker, DaoCallDispatcher) use to reach the inherited logic through this instance.
  public static Object invokeClearAllPinnedFlag(NewsDao_Impl dao, String language, int id, int map,
      Continuation continuation) {
    // Takes language before id, the same order as clearAllPinnedFlag.
    return dao.callSuperClearAllPinnedFlag(language, id, map, continuation);
  }

  /**
   * Arguments are forwarded unchanged: map, language, region, then the count of news to keep.
   */
  public static Object invokeRemoveOutdatedNews(NewsDao_Impl dao, int map, String language,
      int region, int actualNewsCount, Continuation continuation) {
    return dao.callSuperRemoveOutdatedNews(map, language, region, actualNewsCount, continuation);
  }

  public static Object invokeRemoveAllNotActualPinnedNews(NewsDao_Impl dao, List newsList, int id,
      String name, Continuation continuation) {
    return dao.callSuperRemoveAllNotActualPinnedNews(newsList, id, name, continuation);
  }

  public static Object invokeUpdatePinnedNewsFlags(NewsDao_Impl dao, List actualPinnedNews, int id,
      int map, String language, Continuation continuation) {
    return dao.callSuperUpdatePinnedNewsFlags(actualPinnedNews, id, map, language, continuation);
  }

  /**
   * A super call can only be written inside the subclass. These private helpers let the static
   * bridges run NewsDao's own body rather than this class's override; the override would wrap the
   * call in withTransaction again and loop back through the callback object.
   */
  private Object callSuperClearAllPinnedFlag(String language, int id, int map,
      Continuation<? super Unit> continuation) {
    return super.clearAllPinnedFlag(language, id, map, continuation);
  }

  private Object callSuperRemoveOutdatedNews(int map, String language, int region,
      int actualNewsCount, Continuation<? super Unit> continuation) {
    return super.removeOutdatedNews(map, language, region, actualNewsCount, continuation);
  }

  private Object callSuperRemoveAllNotActualPinnedNews(List<NewsPinnedListItem> newsList, int id,
      String name, Continuation<? super Unit> continuation) {
    return super.removeAllNotActualPinnedNews(newsList, id, name, continuation);
  }

  private Object callSuperUpdatePinnedNewsFlags(List<NewsPinnedListItem> actualPinnedNews, int id,
      int map, String language, Continuation<? super Unit> continuation) {
    return super.updatePinnedNewsFlags(actualPinnedNews, id, map, language, continuation);
  }

  /**
   * Returns an empty list because every column maps to a primitive, a String or a boolean, each
   * converted inline.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * The true argument sends the work down Room's transaction path. The call suspends until the
   * update commits and returns Unit whether or not any row matched.
   */
  @Override
  public Object setReadForNews(final int id, final boolean read,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, clearing any earlier bindings; the
        // finally block releases it so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetReadForNews.acquire();
        int _argIndex = 1;
        // The boolean is bound as 1 or 0 to match the integers the insert adapter writes.
        final int _tmp = read ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // Binding happens before beginTransaction. If executeUpdateDelete throws,
        // setTransactionSuccessful is never reached and endTransaction rolls the change back.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction runs before release, and both run on success or failure, so the
          // statement is never left checked out.
          __db.endTransaction();
          __preparedStmtOfSetReadForNews.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Parameters arrive as id, pinned, language, map, region. They are bound in SQL order instead:
   * pinned, id, region, language, map.
   */
  @Override
  public Object setPinnedForNews(final int id, final boolean pinned, final String language,
      final int map, final int region, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetPinnedForNews.acquire();
        int _argIndex = 1;
        final int _tmp = pinned ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 4;
        // A null language binds NULL, and language = NULL is never true in SQL, so the update then
        // changes no rows.
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 5;
        _stmt.bindLong(_argIndex, map);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfSetPinnedForNews.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Single-item insert, wrapped in its own transaction like the list overload.
   */
  @Override
  public Object insertNews(final NewsItemDB item, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter compiles and binds its INSERT OR REPLACE inside this transaction, so a
          // failure leaves nothing written.
          __insertionAdapterOfNewsItemDB.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Bound in SQL order: id, language, updated. The updated value is a long, matching the adapter's
   * bindLong for that column.
   */
  @Override
  public Object removeNotActualNews(final int id, final String language, final long updated,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired outside the try, so a failure while binding skips the finally block that
        // releases it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualNews.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, updated);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualNews.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Parameters arrive as id, language, map, region, created. They are bound as region, language,
   * map, id, created to follow the WHERE clause.
   */
  @Override
  public Object removeNewsOlderWhen(final int id, final String language, final int map,
      final int region, final long created, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The same acquire, bind, transaction and release sequence as the other shared-statement
        // writes.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNewsOlderWhen.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, map);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, created);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNewsOlderWhen.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Clears one scope only: rows of other regions, languages or maps that are neither 0 nor the
   * given one stay.
   */
  @Override
  public Object removeAllNews(final String language, final int map, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Three placeholders, bound as region, language, map; a null language deletes nothing for
        // the same SQL reason as in setPinnedForNews.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllNews.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, map);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllNews.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the whole table regardless of region, language or map, inside a transaction like the
   * scoped writes.
   */
  @Override
  public Object removeAllNews(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllNews_1.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllNews_1.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Bind order is id, region, language, map, although the parameters arrive as id, language, map,
   * region.
   */
  @Override
  public Object removeNews(final int id, final String language, final int map, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNews.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 3;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, map);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNews.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the ids in the scope in ascending order. Reads pass inTransaction false together with
   * a cancellation signal, so cancelling the calling coroutine can abort the query.
   */
  @Override
  public Object getAllNewsIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> $completion) {
    // acquire takes a pooled query object with room for three arguments; release in the finally
    // block returns it to the pool after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM news WHERE region = ? AND language = ? AND map IN (0,?) ORDER BY id ASC", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(3, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        // The query runs when the suspended call executes, not when the method returns, so the
        // bindings above must be complete first.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // getCount only presizes the list; an empty result yields an empty list, not null.
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            // Each id is read as a nullable Integer, so a NULL comes back as a null element rather
            // than 0.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the statement is released, on success or on any exception
          // from the loop.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every created value stored for one id in the scope. The result is a list because
   * nothing here limits an id to one row; it is ordered by nid descending, so in SQLite rows with
   * a NULL nid sort last.
   */
  @Override
  public Object getNewsCreated(final int id, final String language, final int map, final int region,
      final Continuation<? super List<Long>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT created FROM news WHERE id = ? AND region = ? AND language = ? AND map IN (0,?) ORDER BY nid DESC", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, region);
    _argIndex = 3;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(4, map);
    // The cancellation signal is shared with DBUtil.query inside the callable, so cancellation
    // reaches the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              // created is read as a nullable Long, so a NULL stays null instead of becoming 0.
              _item = _cursor.getLong(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Matches the same rows as getNewsCreated but returns whole rows, ordered by id descending.
   */
  @Override
  public Object getNews(final int id, final String language, final int map, final int region,
      final Continuation<? super List<NewsItemDB>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE id = ? AND region = ? AND language = ? AND map IN (0,?) ORDER BY id DESC", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, region);
    _argIndex = 3;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(4, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Column indexes are looked up by name once per query, so the loop does not depend on
          // the column order of SELECT *; getColumnIndexOrThrow fails if a column is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            // Only title, description, language and category get NULL checks; the numeric columns
            // are read directly.
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            // Any nonzero integer reads as true, so 1 gives true and 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            // nid was stored as NULL when it was 0, and it is read here without a NULL check; what
            // getInt returns for NULL depends on the cursor implementation.
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            // Constructor arguments follow the same column order the insert adapter binds, from id
            // through nid.
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Filters by id only, like setReadForNews, so it returns the read flag of every stored copy of
   * that id, ordered by nid ascending.
   */
  @Override
  public Object getNewsReadStatus(final int id, final Continuation<? super List<Boolean>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT read FROM news WHERE id = ? ORDER BY nid ASC", 1);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(1, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Boolean>>() {
      @Override
      public List<Boolean> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Boolean> _result = new ArrayList<Boolean>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Boolean _item;
            final Integer _tmp;
            // The two-step conversion keeps NULL distinct: NULL gives a null Boolean, 0 gives
            // false and any other value gives true.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            if (_tmp == null) {
              _item = null;
            } else {
              _item = _tmp != 0;
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Keyset paging: returns up to limit lighter rows with id below the given one, highest first.
   * Example: id 100, limit 3 over ids 101, 99, 98, 97, 95 yields 99, 98, 97, and the next page
   * passes id 97.
   */
  @Override
  public Object getNewsTitles(final int id, final int limit, final String language, final int map,
      final int region, final Continuation<? super List<NewsListItemDB>> $completion) {
    // Five placeholders, bound in SQL order: region, language, map, id, then limit. In SQLite a
    // negative LIMIT removes the cap.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, title, created, pinned, read, category FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND id < ? ORDER BY id DESC LIMIT ?", 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    _argIndex = 4;
    _statement.bindLong(_argIndex, id);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(5, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsListItemDB>>() {
      @Override
      public List<NewsListItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<NewsListItemDB> _result = new ArrayList<NewsListItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsListItemDB _item;
            final int _tmpId;
            // Columns are read by position 0 to 5, which must follow the SELECT list; adding or
            // reordering a selected column shifts every index.
            _tmpId = _cursor.getInt(0);
            final String _tmpTitle;
            if (_cursor.isNull(1)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(1);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(2);
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(3);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(4);
            _tmpRead = _tmp_1 != 0;
            final String _tmpCategory;
            if (_cursor.isNull(5)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(5);
            }
            // Builds the lighter list item with no description, updated, language, map, region or
            // nid.
            _item = new NewsListItemDB(_tmpId,_tmpTitle,_tmpCreated,_tmpPinned,_tmpRead,_tmpCategory);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * First-page form with no id cutoff. The value passed as id is bound to the LIMIT placeholder,
   * so it caps the row count: id 20 returns at most the 20 highest ids in scope.
   */
  @Override
  public Object getNewsTitles(final int id, final String language, final int map, final int region,
      final Continuation<? super List<NewsListItemDB>> $completion) {
    // Four placeholders: region, language and map in the WHERE clause, and the fourth for LIMIT.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, title, created, pinned, read, category FROM news WHERE region = ? AND language = ? AND map IN (0,?) ORDER BY id DESC LIMIT ?", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(4, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsListItemDB>>() {
      @Override
      public List<NewsListItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<NewsListItemDB> _result = new ArrayList<NewsListItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsListItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(0);
            final String _tmpTitle;
            if (_cursor.isNull(1)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(1);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(2);
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(3);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(4);
            _tmpRead = _tmp_1 != 0;
            final String _tmpCategory;
            if (_cursor.isNull(5)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(5);
            }
            _item = new NewsListItemDB(_tmpId,_tmpTitle,_tmpCreated,_tmpPinned,_tmpRead,_tmpCategory);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * First page of full rows: the newest limit rows of the scope by id, with no lower or upper id
   * bound.
   */
  @Override
  public Object getAllNews(final int limit, final String language, final int map, final int region,
      final Continuation<? super List<NewsItemDB>> $completion) {
    // Bound as region, language, map, limit; a limit of 0 returns an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE region = ? AND language = ? AND map IN (0,?) ORDER BY id DESC LIMIT ?", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(4, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Next-page form of getAllNews: full rows with id below the given cutoff, highest first, at most
   * limit of them.
   */
  @Override
  public Object getAllNews(final int id, final int limit, final String language, final int map,
      final int region, final Continuation<? super List<NewsItemDB>> $completion) {
    // Same WHERE clause as the paged getNewsTitles, but selects every column, so the index lookups
    // by name below apply.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND id < ? ORDER BY id DESC LIMIT ?", 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    _argIndex = 4;
    _statement.bindLong(_argIndex, id);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(5, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Inserts the whole list in one transaction, so either every row lands or a failure leaves none;
   * an empty list commits without writing anything.
   */
  @Override
  public Object insertNews(final List<NewsItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each item goes through the same INSERT OR REPLACE binding as the single insert, so
          // duplicate keys inside the list end with the last one written.
          __insertionAdapterOfNewsItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes rows of the scope whose created lies in the closed range from minCreatedThreshold to
   * maxCreatedThreshold and whose id is not in actualIds. Example: range 100 to 200 and ids 4 and
   * 7 deletes id 5 created 150, but keeps id 7 created 150 and id 5 created 250.
   */
  @Override
  public Object removeAbsentNews(final String language, final int map, final int region,
      final List<Integer> actualIds, final long minCreatedThreshold, final long maxCreatedThreshold,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built on every call because the number of placeholders depends on the list
        // size, so a SharedSQLiteStatement cannot be reused here.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder().append("DELETE FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND created >= ? AND created <= ? AND id NOT IN (");
        final int _inputSize = actualIds.size();
        // appends one placeholder per id
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiling and binding happen before the transaction begins; only the execution runs
        // inside it.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, map);
        _argIndex = 4;
        // Both bounds are inclusive because the SQL uses >= and <=.
        _stmt.bindLong(_argIndex, minCreatedThreshold);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, maxCreatedThreshold);
        // Ids start at placeholder 6, after the five fixed arguments; three ids take 6, 7 and 8.
        _argIndex = 6;
        for (Integer _item : actualIds) {
          // A null id binds NULL. In SQL, id NOT IN (..., NULL) is never true, so a single null
          // element makes the delete match no row.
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
    }, $completion);
  }

  /**
   * Pinned rows only (pinned = 1), highest id first, with no limit or id cutoff.
   */
  @Override
  public Object getPinnedNews(final String language, final int map, final int region,
      final Continuation<? super List<NewsItemDB>> $completion) {
    // Three placeholders: region, language, map; the pinned filter is fixed in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND pinned = 1 ORDER BY id DESC", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(3, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Pinned rows as lighter list items, in the same order and scope as getPinnedNews.
   */
  @Override
  public Object getPinnedNewsTitles(final String language, final int map, final int region,
      final Continuation<? super List<NewsListItemDB>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id, title, created, pinned, read, category FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND pinned = 1 ORDER BY id DESC", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(3, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsListItemDB>>() {
      @Override
      public List<NewsListItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<NewsListItemDB> _result = new ArrayList<NewsListItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsListItemDB _item;
            final int _tmpId;
            // Position 0 is id and position 1 is title, following the SELECT list.
            _tmpId = _cursor.getInt(0);
            final String _tmpTitle;
            if (_cursor.isNull(1)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(1);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(2);
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(3);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(4);
            _tmpRead = _tmp_1 != 0;
            final String _tmpCategory;
            if (_cursor.isNull(5)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(5);
            }
            _item = new NewsListItemDB(_tmpId,_tmpTitle,_tmpCreated,_tmpPinned,_tmpRead,_tmpCategory);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Ids of pinned rows in the scope, highest first; combined with getAllNewsIds, which sorts
   * ascending, callers get opposite orders.
   */
  @Override
  public Object getPinnedNewsIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> $completion) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND pinned = 1 ORDER BY id DESC", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(3, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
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
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Runs NewsDao's own removeAllNotActualNews inside withTransaction, through a lambda that calls
   * super directly. Every statement it issues through this DAO then shares one transaction and
   * rolls back together on failure.
   */
  @Override
  public Object removeAllNotActualNews(final List<NewsListItem> actualNews, final int map,
      final int region, final String language, final boolean pinned,
      final Continuation<? super Unit> $completion) {
    // NewsDao_Impl.super inside the lambda names the parent's method, so the call does not
    // re-enter this override.
    return RoomDatabaseKt.withTransaction(__db, (continuation) -> NewsDao_Impl.super.removeAllNotActualNews(actualNews, map, region, language, pinned, continuation), $completion);
  }

  @Override
  public Object removeAllNotActualPinnedNews(final List<NewsPinnedListItem> newsList, final int id,
      final String name, final Continuation<? super Unit> $completion) {
    // Going through the callback and bridge, instead of calling removeAllNotActualPinnedNews on
    // this, avoids re-entering this override and opening another withTransaction.
    return RoomDatabaseKt.withTransaction(__db, new MapDaoInvoker(this, newsList, id, name, 2), $completion);
  }

  @Override
  public Object updatePinnedNewsFlags(final List<NewsPinnedListItem> actualPinnedNews,
      final int id, final int map, final String language,
      final Continuation<? super Unit> $completion) {
    // The dispatcher receives the list, id, map and language in the same order as
    // invokeUpdatePinnedNewsFlags.
    return RoomDatabaseKt.withTransaction(__db, new DaoCallDispatcher(this, actualPinnedNews, id, map, language, 2), $completion);
  }

  @Override
  public Object clearAllPinnedFlag(final String language, final int id,
      final int map, final Continuation<? super Unit> $completion) {
    // NewsCountInvoker receives id before language, while invokeClearAllPinnedFlag takes language
    // before id; keep both orders in mind when changing either signature.
    return RoomDatabaseKt.withTransaction(__db, new NewsCountInvoker(this, id, language, map), $completion);
  }

  /**
   * Paged like the getAllNews overload that takes a cutoff, but only rows with pinned = 0, so
   * pinned rows can be listed separately through getPinnedNews.
   */
  @Override
  public Object getNotPinnedNews(final int id, final int limit, final String language,
      final int map, final int region, final Continuation<? super List<NewsItemDB>> $completion) {
    // Five placeholders bound as region, language, map, id, limit; the id cutoff is exclusive, so
    // the row with that id is not returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND id < ? AND pinned = 0 ORDER BY id DESC LIMIT ?", 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    _argIndex = 4;
    _statement.bindLong(_argIndex, id);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(5, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * First page of unpinned rows: the highest ids in scope with pinned = 0, at most limit of them.
   */
  @Override
  public Object getNotPinnedNews(final int limit, final String language, final int map,
      final int region, final Continuation<? super List<NewsItemDB>> $completion) {
    // Four placeholders, bound as region, language, map, limit; no id cutoff applies.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND pinned = 0 ORDER BY id DESC LIMIT ?", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, map);
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(4, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<NewsItemDB>>() {
      @Override
      public List<NewsItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfPinned = CursorUtil.getColumnIndexOrThrow(_cursor, "pinned");
          final int _cursorIndexOfRead = CursorUtil.getColumnIndexOrThrow(_cursor, "read");
          final int _cursorIndexOfMap = CursorUtil.getColumnIndexOrThrow(_cursor, "map");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfNid = CursorUtil.getColumnIndexOrThrow(_cursor, "nid");
          final List<NewsItemDB> _result = new ArrayList<NewsItemDB>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NewsItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final long _tmpCreated;
            _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final boolean _tmpPinned;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPinned);
            _tmpPinned = _tmp != 0;
            final boolean _tmpRead;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRead);
            _tmpRead = _tmp_1 != 0;
            final int _tmpMap;
            _tmpMap = _cursor.getInt(_cursorIndexOfMap);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final String _tmpCategory;
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _tmpCategory = null;
            } else {
              _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            }
            final int _tmpNid;
            _tmpNid = _cursor.getInt(_cursorIndexOfNid);
            _item = new NewsItemDB(_tmpId,_tmpTitle,_tmpDescription,_tmpCreated,_tmpUpdated,_tmpLanguage,_tmpPinned,_tmpRead,_tmpMap,_tmpRegion,_tmpCategory,_tmpNid);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * read = 0 selects unread rows; their ids come back highest first as nullable Integers.
   */
  @Override
  public Object getUnreadNewsIds(final String language, final int map, final int region,
      final Continuation<? super List<Integer>> $completion) {
    // Uses the same scope as the other id queries; a null language yields an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT id FROM news WHERE region = ? AND language = ? AND map IN (0,?) AND read = 0 ORDER BY id DESC", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, region);
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds the last argument and creates the cancellation signal
    _statement.bindLong(3, map);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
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
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * NewsItemInvoker takes map, region, language and count in that order, while
   * invokeRemoveOutdatedNews takes map, language, region and count.
   */
  @Override
  public Object removeOutdatedNews(final int map, final String language, final int region,
      final int actualNewsCount, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, new NewsItemInvoker(this, map, region, language, actualNewsCount), $completion);
  }
}
