/*
 * Stores and queries a cached hierarchy of regions, maps, map groups, map features, map tags and
 * tag-to-feature links in a Room SQLite database, implementing the abstract MapDao. Writes are
 * suspend methods that run on Room's transaction executor, and each wraps one insert, update or
 * delete in its own transaction. Reads run outside a transaction with a cancellation signal and
 * turn cursor rows into the entity classes. Several methods whose bodies are inherited from MapDao
 * are wrapped in withTransaction, so every DAO call those bodies make commits or rolls back as one
 * unit. The cleanup deletes each remove rows whose parent key is gone, so they must run
 * parent-first to clear a whole subtree in one pass: regions, then maps, then groups and features,
 * and maps again before tags and refs.
 */
package ru.cyvezo.transport.cache.map;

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
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import ru.cyvezo.transport.api.models.info.RegionItem;
import ru.cyvezo.transport.api.models.map.MapFeature;
import ru.cyvezo.transport.api.models.map.MapListItem;

/**
 * Holds one database handle, one insertion adapter per entity table and one reusable statement per
 * fixed-SQL update or delete. All of these are built once in the constructor and shared by every
 * call on the instance.
 */
public final class MapDao_Impl extends MapDao {
  /**
   * Every statement, cursor and transaction in this class runs against this one handle, so all the
   * methods here see each other's committed writes.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapters, one per table. Each holds an INSERT OR REPLACE template, so inserting a row
   * whose primary or unique key already exists deletes the old row and writes the new one instead
   * of failing with a constraint error.
   */
  private final EntityInsertionAdapter<RegionItemDB> __insertionAdapterOfRegionItemDB;

  private final EntityInsertionAdapter<MapItemDB> __insertionAdapterOfMapItemDB;

  private final EntityInsertionAdapter<MapGroupItemDB> __insertionAdapterOfMapGroupItemDB;

  private final EntityInsertionAdapter<MapFeatureItemDB> __insertionAdapterOfMapFeatureItemDB;

  private final EntityInsertionAdapter<MapTagItemDB> __insertionAdapterOfMapTagItemDB;

  private final EntityInsertionAdapter<MapTagRefItemDB> __insertionAdapterOfMapTagRefItemDB;

  /**
   * Shared statements. Each compiles its fixed SQL and hands it out through acquire and release. A
   * caller must release it in finally so the next call can reuse it. An acquire made while another
   * caller still holds the statement gets a separate, newly compiled copy rather than waiting.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAllRegions;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRegionWeight;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRegionNameAndGroup;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMapWeight;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAllMaps;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMapUpdated;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualMaps;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotUpdatedMaps;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualGroups;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualFeatures;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualTags;

  private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualRefs;

  /**
   * Only wires the adapters and statement wrappers to the database. No SQL is compiled here: each
   * wrapper asks createQuery for its text the first time a statement is needed.
   */
  public MapDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRegionItemDB = new EntityInsertionAdapter<RegionItemDB>(__db) {
      @Override
      public String createQuery() {
        // The six placeholders take id, name, batch, language, weight and rid in that order.
        // nullif turns a bound rid of 0 into NULL, so an entity whose rid is 0 stores NULL in that
        // column, while any other rid is stored as given.
        return "INSERT OR REPLACE INTO `region` (`id`,`name`,`batch`,`language`,`weight`,`rid`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RegionItemDB entity) {
        statement.bindLong(1, entity.getId());
        // A null name binds SQL NULL, because bindString does not accept a null value. Each bind
        // index follows the column list in createQuery one to one.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        statement.bindLong(3, entity.getBatch());
        if (entity.getLanguage() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLanguage());
        }
        statement.bindLong(5, entity.getWeight());
        statement.bindLong(6, entity.getRid());
      }
    };
    this.__insertionAdapterOfMapItemDB = new EntityInsertionAdapter<MapItemDB>(__db) {
      @Override
      public String createQuery() {
        // region holds the owning region's id, which removeNotActualMaps later checks against
        // region.id. mid goes through nullif, so a mid of 0 is stored as NULL.
        return "INSERT OR REPLACE INTO `map` (`id`,`name`,`language`,`updated`,`region`,`weight`,`mid`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MapItemDB entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLanguage());
        }
        statement.bindLong(4, entity.getUpdated());
        statement.bindLong(5, entity.getRegion());
        statement.bindLong(6, entity.getWeight());
        statement.bindLong(7, entity.getMid());
      }
    };
    this.__insertionAdapterOfMapGroupItemDB = new EntityInsertionAdapter<MapGroupItemDB>(__db) {
      @Override
      public String createQuery() {
        // mid links the group to map.mid, the column that removeNotActualGroups and the joins in
        // getGroups and getFeatures match on. gid is passed through nullif.
        return "INSERT OR REPLACE INTO `map_group` (`id`,`name`,`mid`,`gid`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MapGroupItemDB entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        statement.bindLong(3, entity.getMid());
        statement.bindLong(4, entity.getGid());
      }
    };
    this.__insertionAdapterOfMapFeatureItemDB = new EntityInsertionAdapter<MapFeatureItemDB>(__db) {
      @Override
      public String createQuery() {
        // A feature row keeps two links to its group. groupId is checked by
        // removeNotActualFeatures against map_group.id. gid is used by the joins in getFeatures
        // and updateFeatureFilter against map_group.gid. fid goes through nullif.
        return "INSERT OR REPLACE INTO `map_feature` (`id`,`name`,`filter`,`display`,`groupId`,`gid`,`fid`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MapFeatureItemDB entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0. getFeatures reads them back
        // as true for any non-zero value.
        _tmp = entity.getFilter() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.getDisplay() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        statement.bindLong(5, entity.getGroupId());
        statement.bindLong(6, entity.getGid());
        statement.bindLong(7, entity.getFid());
      }
    };
    this.__insertionAdapterOfMapTagItemDB = new EntityInsertionAdapter<MapTagItemDB>(__db) {
      @Override
      public String createQuery() {
        // Unlike the other tables, no id column is written here. tid is the value passed through
        // nullif, and mid ties the tag to map.mid, which removeNotActualTags checks.
        return "INSERT OR REPLACE INTO `map_tag` (`name`,`address`,`description`,`lat`,`lng`,`status`,`mid`,`tid`) VALUES (?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MapTagItemDB entity) {
        if (entity.getName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getName());
        }
        if (entity.getAddress() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getAddress());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDescription());
        }
        // Coordinates are bound as doubles. status, like the feature flags, is stored as 1 or 0.
        statement.bindDouble(4, entity.getLat());
        statement.bindDouble(5, entity.getLng());
        final int _tmp;
        _tmp = entity.getStatus() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getMid());
        statement.bindLong(8, entity.getTid());
      }
    };
    this.__insertionAdapterOfMapTagRefItemDB = new EntityInsertionAdapter<MapTagRefItemDB>(__db) {
      @Override
      public String createQuery() {
        // A reference row pairs a tag tid with a feature fid. rid goes through nullif.
        // removeNotActualRefs drops any row whose tid no longer exists in map_tag.
        return "INSERT OR REPLACE INTO `map_tag_ref` (`tid`,`fid`,`rid`) VALUES (?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, MapTagRefItemDB entity) {
        statement.bindLong(1, entity.getTid());
        statement.bindLong(2, entity.getFid());
        statement.bindLong(3, entity.getRid());
      }
    };
    this.__preparedStmtOfRemoveAllRegions = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A NULL language matches no row, because language = NULL is never true in SQL. So
        // removeAllRegions(null) deletes nothing.
        final String _query = "DELETE FROM region WHERE language = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRegionWeight = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // weight is bound twice, once as the new value and once in the weight != ? guard, so a row
        // that already holds that weight is not rewritten. For weight 5 and id 3, only a row with
        // id 3 and a weight other than 5 changes.
        final String _query = "UPDATE region SET weight = ? WHERE id = ? AND weight != ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRegionNameAndGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The row changes only when name or batch differs from the new value. A NULL on either
        // side of name != ? makes that test unknown, so with a null name, or a NULL stored name,
        // only a batch difference lets the row change.
        final String _query = "UPDATE region SET name = ?, batch = ?  WHERE id = ? AND language = ? AND (name != ? OR batch != ?)";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMapWeight = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Uses the same skip-if-equal guard as the region weight update, here keyed by the map's
        // id column.
        final String _query = "UPDATE map SET weight = ? WHERE id = ? AND weight != ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAllMaps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every map of one region in one language. Parameter 1 is region and parameter 2
        // is language, the reverse of the method's argument order.
        final String _query = "DELETE FROM map WHERE region = ? AND language = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMapUpdated = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keyed by mid, not id, so it updates only the row or rows carrying that mid.
        final String _query = "UPDATE map SET updated = ? WHERE mid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualMaps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes maps whose region matches no remaining region id. Run it after regions have been
        // removed so that those deletions are visible to the subquery.
        final String _query = "DELETE FROM map WHERE region NOT IN (SELECT id FROM region)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotUpdatedMaps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes the map with this id and language only when its stored updated value differs
        // from the one given. A row whose updated value equals it stays.
        final String _query = "DELETE FROM map WHERE id = ? AND language = ?  AND updated != ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualGroups = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Groups are tied to maps by mid, so this must follow any map removal in the same cleanup
        // pass, or orphans of maps deleted later would survive until the next pass.
        final String _query = "DELETE FROM map_group WHERE mid NOT IN (SELECT mid FROM map)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualFeatures = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Checks groupId against map_group.id rather than gid. It depends on the group cleanup
        // having already run.
        final String _query = "DELETE FROM map_feature WHERE groupId NOT IN (SELECT id FROM map_group)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualTags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Tags also hang off map.mid, so this runs after map removal. removeNotActualRefs must
        // come after it, because refs are checked against the tags that remain.
        final String _query = "DELETE FROM map_tag WHERE mid NOT IN (SELECT mid FROM map)";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveNotActualRefs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes references whose tid is no longer in map_tag. This is the last step of the
        // cleanup chain.
        final String _query = "DELETE FROM map_tag_ref WHERE tid NOT IN (SELECT tid FROM map_tag)";
        return _query;
      }
    };
  }

  @Override
  public Object addNewAndremoveAllNotActualRegions(final List<RegionItem> actual,
      final String language, final Continuation<? super Unit> $completion) {
    // Runs MapDao's inherited body inside one withTransaction block, so all the inserts, updates
    // and deletes it issues commit together or are rolled back together. The lambda uses super to
    // reach that body; calling the method on this instance would land back in this override.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> {
      return MapDao_Impl.super.addNewAndremoveAllNotActualRegions(actual, language, __cont);
    }, $completion);
  }

  @Override
  public Object insertRegion(final RegionItemDB items,
      final Continuation<? super Unit> $completion) {
    // Passing true runs the callable on Room's transaction executor. If insert throws,
    // setTransactionSuccessful is never reached, so endTransaction in finally rolls the write back
    // and the exception reaches the caller's coroutine.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRegionItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertRegions(final List<RegionItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written inside one transaction, so a failure partway through undoes
          // every row of the list. An empty list writes nothing and still returns normally.
          __insertionAdapterOfRegionItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertMap(final MapItemDB items, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid SQLite reports for the row just written. That
          // value becomes the suspend result, boxed into a Long.
          final long _result = __insertionAdapterOfMapItemDB.insertAndReturnId(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertMaps(final List<MapItemDB> items,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // One id per entity, in the same order as items. A caller can therefore pair each result
          // with its input by position.
          final List<Long> _result = __insertionAdapterOfMapItemDB.insertAndReturnIdsList(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertGroup(final MapGroupItemDB items,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the written group row, inside a single-row transaction.
          final long _result = __insertionAdapterOfMapGroupItemDB.insertAndReturnId(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertGroups(final List<MapGroupItemDB> items,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns one rowid per group, in list order. The whole batch commits or rolls back
          // together.
          final List<Long> _result = __insertionAdapterOfMapGroupItemDB.insertAndReturnIdsList(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertFeature(final MapFeatureItemDB items,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the written feature row.
          final long _result = __insertionAdapterOfMapFeatureItemDB.insertAndReturnId(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertFeatures(final List<MapFeatureItemDB> items,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns one rowid per feature, in list order, all written inside one transaction.
          final List<Long> _result = __insertionAdapterOfMapFeatureItemDB.insertAndReturnIdsList(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTag(final MapTagItemDB items, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns the rowid of the written tag row. The tag's own key is tid, and a tid of 0 was
          // turned into NULL by the adapter.
          final long _result = __insertionAdapterOfMapTagItemDB.insertAndReturnId(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTags(final List<MapTagItemDB> items,
      final Continuation<? super List<Long>> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        __db.beginTransaction();
        try {
          // Returns one rowid per tag, in list order, all written inside one transaction.
          final List<Long> _result = __insertionAdapterOfMapTagItemDB.insertAndReturnIdsList(items);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTagRef(final MapTagRefItemDB items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writes a single reference. No id is returned, unlike the tag and feature inserts.
          __insertionAdapterOfMapTagRefItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertTagRefs(final List<MapTagRefItemDB> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writes every reference in one transaction and returns nothing.
          __insertionAdapterOfMapTagRefItemDB.insert(items);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAllRegions(final String language, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. It is released in
        // finally after endTransaction, so it goes back to the shared slot even when the delete
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllRegions.acquire();
        int _argIndex = 1;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllRegions.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateRegionWeight(final int rid, final int weight,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Parameters 1 and 3 both take weight, matching the SET value and the weight != ? guard.
        // Parameter 2 takes rid, which is matched against the id column.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRegionWeight.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, weight);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, rid);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, weight);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateRegionWeight.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateRegionNameAndGroup(final int rid, final String name, final int batch,
      final String language, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Six parameters in SQL order: name, batch, rid (matched to id), language, then name and
        // batch again for the change test. For example, rid 7, name "North", batch 2 and language
        // "en" update only the row with id 7 and language "en" whose name is not "North" or whose
        // batch is not 2.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRegionNameAndGroup.acquire();
        int _argIndex = 1;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, name);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, batch);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, rid);
        _argIndex = 4;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        _argIndex = 5;
        if (name == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, name);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, batch);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateRegionNameAndGroup.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateFeatureFilter(final int id, final boolean filtered, final String language,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The subquery collects the gids of groups whose map has the given language, so only a
        // feature with this id under such a group is changed. The statement is compiled on each
        // call rather than taken from a shared slot.
        final SupportSQLiteStatement _stmt = __db.compileStatement("UPDATE map_feature SET filter = ? WHERE id = ? AND gid IN (SELECT g.gid FROM map_group g INNER JOIN map m ON m.mid = g.mid WHERE m.language = ?)");
        int _argIndex = 1;
        // filtered is stored as 1 or 0, matching how the insert adapter writes filter.
        _stmt.bindLong(_argIndex, filtered ? 1 : 0);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 3;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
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

  @Override
  public Object updateMapWeight(final int mid, final int weight,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The argument named mid is bound against the id column, not the mid column. Parameters 1
        // and 3 both take weight for the skip-if-equal guard.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMapWeight.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, weight);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, mid);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, weight);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateMapWeight.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAllMaps(final String language, final int region,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAllMaps.acquire();
        int _argIndex = 1;
        // region is bound first even though language comes first in the signature, following the
        // SQL's parameter order.
        _stmt.bindLong(_argIndex, region);
        _argIndex = 2;
        if (language == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, language);
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveAllMaps.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateMapUpdated(final long mid, final long updated,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // updated is parameter 1 and mid parameter 2, following the SQL rather than the argument
        // order.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMapUpdated.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, updated);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, mid);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateMapUpdated.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeNotActualMaps(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // There is nothing to bind. The whole effect comes from the subquery, evaluated against
        // the region table as it stands when this statement runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualMaps.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualMaps.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAbsentMaps(final List<Integer> mid, final int rid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The SQL is built on each call because the length of the IN list depends on mid.size().
        // For mid [4, 7] and rid 2 it becomes DELETE FROM map WHERE region = ? AND id NOT IN
        // (?,?), with 2, 4 and 7 bound in that order.
        final StringBuilder _sb = StringUtil.newStringBuilder().append("DELETE FROM map WHERE region = ? AND id NOT IN (");
        // one placeholder per id
        StringUtil.appendPlaceholders(_sb, mid.size());
        _sb.append(")");
        final String _sql = _sb.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        // rid takes parameter 1, so list items start at parameter 2 and advance by one per
        // element. A null element binds NULL, and NOT IN against a list holding NULL is never
        // true, so such a call deletes nothing. An empty list gives NOT IN (), which SQLite treats
        // as true, so every map of the region is deleted.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, rid);
        _argIndex = 2;
        for (Integer _item : mid) {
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

  @Override
  public Object removeNotUpdatedMaps(final int id, final String language, final long updated,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Binds id, language and updated in SQL order. Only the row whose updated value differs
        // from the given one is removed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotUpdatedMaps.acquire();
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
          __preparedStmtOfRemoveNotUpdatedMaps.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAbsentRegions(final List<Integer> rid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Works like removeAbsentMaps but without a region filter, so items bind from parameter 1.
        // An empty list deletes every region, and a null element makes the delete match nothing.
        final StringBuilder _sb = StringUtil.newStringBuilder().append("DELETE FROM region WHERE id NOT IN (");
        // one placeholder per id
        StringUtil.appendPlaceholders(_sb, rid.size());
        _sb.append(")");
        final String _sql = _sb.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        for (Integer _item : rid) {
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

  @Override
  public Object removeNotActualGroups(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes groups whose mid is gone from map. It should run after the map deletes and
        // before removeNotActualFeatures.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualGroups.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualGroups.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeNotActualFeatures(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes features whose groupId no longer matches a map_group id. It sees only groups
        // that remain after removeNotActualGroups.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualFeatures.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualFeatures.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeNotActualTags(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes tags whose mid is gone from map. This must precede removeNotActualRefs so that
        // refs of those tags are caught in the same pass.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualTags.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualTags.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeNotActualRefs(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Removes references to tags that no longer exist. This is the final deletion in the
        // chain.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveNotActualRefs.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfRemoveNotActualRefs.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object removeAllNotActualMaps(final List<MapListItem> actual, final int region,
      final String language, final Continuation<? super Unit> $completion) {
    // The block handed to withTransaction is a MapDaoInvoker built from this instance and the
    // arguments. Every DAO call made through this instance while it runs shares the single
    // transaction opened here.
    return RoomDatabaseKt.withTransaction(__db, new MapDaoInvoker(this, actual, region, language, 0), $completion);
  }

  @Override
  public Object getAllMaps(final int region, final String language,
      final Continuation<? super List<MapItemDB>> $completion) {
    // The query is built and bound on the calling thread, before execute. Results are ordered by
    // weight, smallest first.
    final String _sql = "SELECT * FROM map WHERE language = ? AND region = ? ORDER BY weight ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds region as the second argument and creates the cancellation signal
    _statement.bindLong(2, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read needs no transaction. The cancellation signal lets a cancelled
    // coroutine interrupt the query while it is running.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapItemDB>>() {
      @Override
      public List<MapItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Column indexes are looked up by name once per query. getColumnIndexOrThrow fails
          // before any row is read if the table lacks one of these columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfRegion = CursorUtil.getColumnIndexOrThrow(_cursor, "region");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfMid = CursorUtil.getColumnIndexOrThrow(_cursor, "mid");
          // getCount presizes the list to the number of rows in the result.
          final List<MapItemDB> _result = new ArrayList<MapItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MapItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final long _tmpUpdated;
            _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final int _tmpRegion;
            _tmpRegion = _cursor.getInt(_cursorIndexOfRegion);
            final int _tmpWeight;
            _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
            final long _tmpMid;
            _tmpMid = _cursor.getLong(_cursorIndexOfMid);
            // The constructor takes the fields in the order id, name, language, updated, region,
            // weight, mid, the same order the insert adapter binds them.
            _item = new MapItemDB(_tmpId,_tmpName,_tmpLanguage,_tmpUpdated,_tmpRegion,_tmpWeight,_tmpMid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released in finally, whether the read
          // succeeds, throws or is cancelled.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllMapsIds(final int region, final String language,
      final Continuation<? super List<Integer>> $completion) {
    // Returns only ids, sorted ascending, for the same language and region filter as getAllMaps.
    final String _sql = "SELECT id FROM map WHERE language = ? AND region = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    // binds region as the second argument and creates the cancellation signal
    _statement.bindLong(2, region);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Integer _item;
            // A NULL id becomes a null element instead of being skipped, so the list length always
            // equals the row count.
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

  @Override
  public Object getAllRegions(final String language,
      final Continuation<? super List<RegionItemDB>> $completion) {
    // Regions of one language in ascending weight. A null language binds NULL and therefore
    // returns an empty list.
    final String _sql = "SELECT * FROM region WHERE language = ? ORDER BY weight ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RegionItemDB>>() {
      @Override
      public List<RegionItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfBatch = CursorUtil.getColumnIndexOrThrow(_cursor, "batch");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
          final int _cursorIndexOfRid = CursorUtil.getColumnIndexOrThrow(_cursor, "rid");
          final List<RegionItemDB> _result = new ArrayList<RegionItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final RegionItemDB _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpBatch;
            _tmpBatch = _cursor.getInt(_cursorIndexOfBatch);
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final int _tmpWeight;
            _tmpWeight = _cursor.getInt(_cursorIndexOfWeight);
            final long _tmpRid;
            _tmpRid = _cursor.getLong(_cursorIndexOfRid);
            // Fields are passed as id, name, batch, language, weight, rid, matching the insert
            // adapter's column order.
            _item = new RegionItemDB(_tmpId,_tmpName,_tmpBatch,_tmpLanguage,_tmpWeight,_tmpRid);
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

  @Override
  public Object getAllTags(final int mid, final String language,
      final Continuation<? super List<MapTagItemDB>> $completion) {
    // Runs the inherited getAllTags body inside one transaction, so every read it makes sees a
    // single consistent state of the tables.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> {
      return MapDao_Impl.super.getAllTags(mid, language, __cont);
    }, $completion);
  }

  /**
   * Builds one MapTagItemDB from the cursor's current row, for queries whose columns the caller
   * chooses. getColumnIndex returns -1 for a column the query did not select, and each field then
   * falls back: text to null, lat and lng to 0.0, status to false, mid and tid to 0. For a query
   * selecting only name and tid, every other field takes its fallback.
   */
  private MapTagItemDB __entityCursorConverter_ruCyvezoTransportCacheMapMapTagItemDB(
      final Cursor cursor) {
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfAddress = cursor.getColumnIndex("address");
    final int _cursorIndexOfDescription = cursor.getColumnIndex("description");
    final int _cursorIndexOfLat = cursor.getColumnIndex("lat");
    final int _cursorIndexOfLng = cursor.getColumnIndex("lng");
    final int _cursorIndexOfStatus = cursor.getColumnIndex("status");
    final int _cursorIndexOfMid = cursor.getColumnIndex("mid");
    final int _cursorIndexOfTid = cursor.getColumnIndex("tid");
    final MapTagItemDB _result;
    final String _tmpName;
    // The -1 check comes first, so isNull is never called with a missing column index.
    if (_cursorIndexOfName == -1 || cursor.isNull(_cursorIndexOfName)) {
      _tmpName = null;
    } else {
      _tmpName = cursor.getString(_cursorIndexOfName);
    }
    final String _tmpAddress;
    if (_cursorIndexOfAddress == -1 || cursor.isNull(_cursorIndexOfAddress)) {
      _tmpAddress = null;
    } else {
      _tmpAddress = cursor.getString(_cursorIndexOfAddress);
    }
    final String _tmpDescription;
    if (_cursorIndexOfDescription == -1 || cursor.isNull(_cursorIndexOfDescription)) {
      _tmpDescription = null;
    } else {
      _tmpDescription = cursor.getString(_cursorIndexOfDescription);
    }
    final double _tmpLat;
    if (_cursorIndexOfLat == -1) {
      _tmpLat = 0.0;
    } else {
      _tmpLat = cursor.getDouble(_cursorIndexOfLat);
    }
    final double _tmpLng;
    if (_cursorIndexOfLng == -1) {
      _tmpLng = 0.0;
    } else {
      _tmpLng = cursor.getDouble(_cursorIndexOfLng);
    }
    final boolean _tmpStatus;
    final int _tmp;
    if (_cursorIndexOfStatus == -1) {
      _tmp = 0;
    } else {
      _tmp = cursor.getInt(_cursorIndexOfStatus);
    }
    // status is true for any non-zero stored value, and false for 0 or when the column is absent.
    _tmpStatus = _tmp != 0;
    final long _tmpMid;
    if (_cursorIndexOfMid == -1) {
      _tmpMid = 0L;
    } else {
      _tmpMid = cursor.getLong(_cursorIndexOfMid);
    }
    final long _tmpTid;
    if (_cursorIndexOfTid == -1) {
      _tmpTid = 0L;
    } else {
      _tmpTid = cursor.getLong(_cursorIndexOfTid);
    }
    // Arguments follow the constructor's order: name, address, description, lat, lng, status, mid,
    // tid.
    _result = new MapTagItemDB(_tmpName,_tmpAddress,_tmpDescription,_tmpLat,_tmpLng,_tmpStatus,_tmpMid,_tmpTid);
    return _result;
  }

  @Override
  public Object getAllTags(final SupportSQLiteQuery query,
      final Continuation<? super List<MapTagItemDB>> $completion) {
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapTagItemDB>>() {
      @Override
      public List<MapTagItemDB> call() throws Exception {
        // Runs the caller's SupportSQLiteQuery as given. Because the converter tolerates missing
        // columns, that query may select any subset of map_tag's columns.
        final Cursor _cursor = DBUtil.query(__db, query, false, _cancellationSignal);
        try {
          final List<MapTagItemDB> _result = new ArrayList<MapTagItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MapTagItemDB _item;
            // The converter looks up column indexes again for each row, since it receives only the
            // cursor.
            _item = __entityCursorConverter_ruCyvezoTransportCacheMapMapTagItemDB(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object getTags(final int mid, final String language, final List<MapFeature> filters,
      final Continuation<? super List<MapTagItemDB>> $completion) {
    // The invoker is built from this instance, the map mid, language and filters. Everything it
    // runs through this instance shares the transaction opened here.
    return RoomDatabaseKt.withTransaction(__db, new MapDaoInvoker(this, mid, language, filters), $completion);
  }

  @Override
  public Object getTags(final SupportSQLiteQuery query,
      final Continuation<? super List<MapTagItemDB>> $completion) {
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapTagItemDB>>() {
      @Override
      public List<MapTagItemDB> call() throws Exception {
        // Same cursor handling as getAllTags: each row goes through the tolerant converter, and
        // the cursor is closed in finally.
        final Cursor _cursor = DBUtil.query(__db, query, false, _cancellationSignal);
        try {
          final List<MapTagItemDB> _result = new ArrayList<MapTagItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MapTagItemDB _item;
            _item = __entityCursorConverter_ruCyvezoTransportCacheMapMapTagItemDB(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object getTagFeatures(final long index,
      final Continuation<? super List<Integer>> $completion) {
    // Wraps the inherited getTagFeatures body in one transaction, so the queries it issues read
    // the same snapshot.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> {
      return MapDao_Impl.super.getTagFeatures(index, __cont);
    }, $completion);
  }

  @Override
  public Object getTagFeaturesInternal(final SupportSQLiteQuery query,
      final Continuation<? super List<Integer>> $completion) {
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() throws Exception {
        // Reads only the first column of each row, as an Integer, with null for a NULL value. Any
        // further columns in the caller's query are ignored.
        final Cursor _cursor = DBUtil.query(__db, query, false, _cancellationSignal);
        try {
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while(_cursor.moveToNext()) {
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
        }
      }
    }, $completion);
  }

  @Override
  public Object getGroups(final int index, final String mid,
      final Continuation<? super List<MapGroupItemDB>> $completion) {
    // Joins groups to their map through mid and keeps those of the map with this id and language,
    // ordered by gid. The second argument, named mid, is bound to m.language.
    final String _sql = "SELECT g.id, g.name, g.mid, g.gid FROM map_group g INNER JOIN map m ON m.mid = g.mid WHERE m.id = ? AND m.language = ? ORDER BY g.gid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, index);
    _argIndex = 2;
    if (mid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mid);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapGroupItemDB>>() {
      @Override
      public List<MapGroupItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<MapGroupItemDB> _result = new ArrayList<MapGroupItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MapGroupItemDB _item;
            final int _tmpId;
            // Columns are read by position, so they must stay in the order of the SELECT list: id,
            // name, mid, gid.
            _tmpId = _cursor.getInt(0);
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final long _tmpMid;
            _tmpMid = _cursor.getLong(2);
            final long _tmpGid;
            _tmpGid = _cursor.getLong(3);
            _item = new MapGroupItemDB(_tmpId,_tmpName,_tmpMid,_tmpGid);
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

  @Override
  public Object getGroupId(final long gid, final Continuation<? super Integer> $completion) {
    // Looks up a group's id from its gid.
    final String _sql = "SELECT id FROM map_group WHERE gid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds gid as the only argument and creates the cancellation signal
    _statement.bindLong(1, gid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          // Only the first row is read. With no match, or a NULL id, the result is null.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getGroupGid(final long mid, final int id,
      final Continuation<? super List<Long>> $completion) {
    // Returns every gid matching the map mid and group id. The result is a list because the query
    // does not limit the match to one row.
    final String _sql = "SELECT gid FROM map_group WHERE mid = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mid);
    // binds id as the second argument and creates the cancellation signal
    _statement.bindLong(2, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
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

  @Override
  public Object getFeatures(final int index, final String mid,
      final Continuation<? super List<MapFeatureItemDB>> $completion) {
    // Walks from feature to group through gid and from group to map through mid, keeping features
    // of the map with this id and language, sorted by fid. As in getGroups, the argument named mid
    // holds the language value.
    final String _sql = "SELECT f.id,f.name,f.filter,f.display,f.groupId, f.gid, f.fid FROM map_feature f INNER JOIN map_group g ON g.gid = f.gid INNER JOIN map m ON m.mid = g.mid WHERE m.id = ? AND m.language = ? ORDER BY f.fid ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, index);
    _argIndex = 2;
    if (mid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mid);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MapFeatureItemDB>>() {
      @Override
      public List<MapFeatureItemDB> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<MapFeatureItemDB> _result = new ArrayList<MapFeatureItemDB>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MapFeatureItemDB _item;
            final int _tmpId;
            // Positional reads follow the SELECT list: id, name, filter, display, groupId, gid,
            // fid. filter and display become true for any non-zero value.
            _tmpId = _cursor.getInt(0);
            final String _tmpName;
            if (_cursor.isNull(1)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(1);
            }
            final boolean _tmpFilter;
            final int _tmp;
            _tmp = _cursor.getInt(2);
            _tmpFilter = _tmp != 0;
            final boolean _tmpDisplay;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(3);
            _tmpDisplay = _tmp_1 != 0;
            final int _tmpGroupId;
            _tmpGroupId = _cursor.getInt(4);
            final long _tmpGid;
            _tmpGid = _cursor.getLong(5);
            final long _tmpFid;
            _tmpFid = _cursor.getLong(6);
            _item = new MapFeatureItemDB(_tmpId,_tmpName,_tmpFilter,_tmpDisplay,_tmpGroupId,_tmpGid,_tmpFid);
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

  @Override
  public Object getFeaturesFid(final long mid, final int id,
      final Continuation<? super List<Long>> $completion) {
    // Filters by m.mid rather than m.id, together with the feature id. Each feature row matching
    // both yields its fid.
    final String _sql = "SELECT fid FROM map_feature f INNER JOIN map_group g ON g.gid = f.gid INNER JOIN map m ON m.mid = g.mid WHERE m.mid = ? AND f.id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mid);
    // binds id as the second argument and creates the cancellation signal
    _statement.bindLong(2, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Long _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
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
   * All entity fields are primitives or strings, so no type converters are needed.
   */
  // Static bridges that MapDaoInvoker uses to reach the inherited logic through this instance.
  public static Object invokeRemoveAllNotActualMaps(MapDao_Impl dao, int region, String language,
      List actual, Continuation continuation) {
    // Forwards the raw List and Continuation to the private typed helper. Its parameter order
    // (region, language, actual) differs from the helper's (actual, region, language).
    return dao.callSuperRemoveAllNotActualMaps(actual, region, language, continuation);
  }

  public static Object invokeGetTags(MapDao_Impl dao, int mid, String language, List filters,
      Continuation continuation) {
    // Forwards to the private helper that runs MapDao's getTags body for this instance.
    return dao.callSuperGetTags(mid, language, filters, continuation);
  }

  private Object callSuperRemoveAllNotActualMaps(List<MapListItem> actual, int region,
      String language, Continuation<? super Unit> continuation) {
    // super reaches MapDao's body. Calling removeAllNotActualMaps on the instance would instead
    // reach the override above and open another withTransaction block rather than running the
    // inherited work.
    return super.removeAllNotActualMaps(actual, region, language, continuation);
  }

  private Object callSuperGetTags(int mid, String language, List<MapFeature> filters,
      Continuation<? super List<MapTagItemDB>> continuation) {
    // super reaches MapDao's getTags body and not the override, which would wrap the call in
    // withTransaction again.
    return super.getTags(mid, language, filters, continuation);
  }

  /**
   * Reports that this DAO needs no type converters. The empty list comes from
   * Collections.emptyList, so callers cannot add to it.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
