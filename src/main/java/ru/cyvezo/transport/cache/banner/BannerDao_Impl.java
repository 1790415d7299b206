/*
 * Room data access for the banner table. Writes go through CoroutinesRoom.execute with an explicit
 * begin, mark-successful and end, so an exception rolls the change back; reads run without a
 * transaction and with a cancellation signal tied to the calling coroutine. Most filters pick one
 * region and language plus banners whose map is 0 or the requested map, ordered by weight. Fixed
 * statements are built once in the constructor and shared. removeAllNotActualBanners instead hands
 * a DaoCallDispatcher to withTransaction, which calls back through the static bridge into the
 * inherited BannerDao body so that body runs in one transaction.
 */
package ru.cyvezo.transport.cache.banner;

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

import ru.cyvezo.transport.api.models.banner.BannerListItem;

public final class BannerDao_Impl extends BannerDao {
   /**
    * Database that every statement here is compiled against and every transaction is begun on.
    */
   private final RoomDatabase __db;
   /**
    * Upsert adapter for BannerItemDB; its bind order must match the column list in createQuery.
    */
   private final EntityInsertionAdapter<BannerItemDB> __insertionAdapterOfBannerItemDB;
   /**
    * Reusable statements: each is acquired before binding and released in a finally block, so a
    * later call can reuse it even after a failure.
    */
   private final SharedSQLiteStatement __preparedStmtOfRemoveAllBanners;
   private final SharedSQLiteStatement __preparedStmtOfRemoveNotActualBanner;
   private final SharedSQLiteStatement __preparedStmtOfUpdateBannerWeight;

   public BannerDao_Impl(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfBannerItemDB = new EntityInsertionAdapter<BannerItemDB>(__db) {
         @Override
         public String createQuery() {
            // INSERT OR REPLACE overwrites a row that conflicts on a key instead of failing.
            // nullif(?, 0) stores a bid of 0 as NULL: bid 0 becomes NULL, bid 42 stays 42.
            return "INSERT OR REPLACE INTO `banner` (`id`,`title`,`subtitle`,`picture`,`url`,`language`,`updated`,`map`,`region`,`weight`,`bid`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, BannerItemDB item) {
            // Parameters follow the column list, from id at 1 to bid at 11. Nullable text fields
            // are bound as NULL when null; the numeric fields are always bound.
            statement.bindLong(1, item.getId());
            if (item.getTitle() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, item.getTitle());
            }

            if (item.getSubtitle() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, item.getSubtitle());
            }

            if (item.getPicture() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, item.getPicture());
            }

            if (item.getUrl() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, item.getUrl());
            }

            if (item.getLanguage() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, item.getLanguage());
            }

            statement.bindLong(7, item.getUpdated());
            statement.bindLong(8, item.getMap());
            statement.bindLong(9, item.getRegion());
            statement.bindLong(10, item.getWeight());
            statement.bindLong(11, item.getBid());
         }
      };
      this.__preparedStmtOfRemoveNotActualBanner = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Deletes the banner with this id and language only when its stored updated value
            // differs from the one passed: stored 100 and passed 100 keeps the row, while passed
            // 120 deletes it.
            return "DELETE FROM banner WHERE id = ? AND language = ?  AND updated != ?";
         }
      };
      this.__preparedStmtOfRemoveAllBanners = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // map IN (0,?) also matches map 0, so with map 3 the rows with map 0 and map 3 in that
            // region and language are deleted.
            return "DELETE FROM banner WHERE region = ? AND language = ? AND map IN (0,?)";
         }
      };
      this.__preparedStmtOfUpdateBannerWeight = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // The weight != ? guard makes the update touch no row when the weight already equals
            // the new one; the same weight is bound to the first and third parameters.
            return "UPDATE banner SET weight = ? WHERE id = ? AND weight != ?";
         }
      };
   }

   // Lets the transaction callback reach the inherited implementation.
   public static Object invokeRemoveAllNotActual(BannerDao_Impl dao, List banners, int map, int region, String language, Continuation continuation) {
      return dao.callSuperRemoveAllNotActualBanners(banners, map, region, language, continuation);
   }

   /**
    * Calls the BannerDao body directly; calling removeAllNotActualBanners on this object would
    * reach the override below and open withTransaction again, recursing.
    */
   private Object callSuperRemoveAllNotActualBanners(
      List<BannerListItem> banners, int map, int region, String language, Continuation<? super Unit> continuation
   ) {
      return super.removeAllNotActualBanners(banners, map, region, language, continuation);
   }

   /**
    * No type converters are needed, because every column is bound and read as a plain string or
    * number.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   @Override
   public Object getAllBannerIds(String language, int map, int region, Continuation<? super List<Integer>> continuation) {
      // Pooled query with three parameters; it must be released after use, which the finally block
      // below does.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT id FROM banner WHERE region = ? AND language = ? AND map IN (0,?) ORDER BY weight ASC", 3);
      query.bindLong(1, region);
      // SQL's = never matches NULL, so a null language selects no rows here or in the other
      // filters on language.
      if (language == null) {
         query.bindNull(2);
      } else {
         query.bindString(2, language);
      }

      query.bindLong(3, map);
      // Lets the read be cancelled when the calling coroutine is cancelled; false means no
      // transaction is opened for the read.
      CancellationSignal signal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<Integer>>() {
         @Override
         public List<Integer> call() throws Exception {
            Cursor cursor = DBUtil.query(BannerDao_Impl.this.__db, query, false, signal);
            ArrayList<Integer> ids;
            try {
               // Presized to the row count. A NULL id is added as null rather than 0.
               ids = new ArrayList<>(cursor.getCount());
               while (cursor.moveToNext()) {
                  Integer id;
                  if (cursor.isNull(0)) {
                     id = null;
                  } else {
                     id = cursor.getInt(0);
                  }

                  ids.add(id);
               }
            } finally {
               // Closing the cursor and releasing the pooled query happen even when reading
               // throws.
               cursor.close();
               query.release();
            }

            return ids;
         }
      }, continuation);
   }

   @Override
   public Object getAllBanners(String language, int map, int region, Continuation<? super List<BannerItemDB>> continuation) {
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM banner WHERE region = ? AND language = ? AND map IN (0,?) ORDER BY weight ASC", 3);
      query.bindLong(1, region);
      if (language == null) {
         query.bindNull(2);
      } else {
         query.bindString(2, language);
      }

      query.bindLong(3, map);

      CancellationSignal signal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<BannerItemDB>>() {
         @Override
         public List<BannerItemDB> call() throws Exception {
            Cursor cursor = DBUtil.query(BannerDao_Impl.this.__db, query, false, signal);
            ArrayList<BannerItemDB> banners;
            try {
               // Column positions are looked up by name once, before the loop; a missing column
               // throws instead of reading the wrong field.
               int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
               int titleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "title");
               int subtitleIndex = CursorUtil.getColumnIndexOrThrow(cursor, "subtitle");
               int pictureIndex = CursorUtil.getColumnIndexOrThrow(cursor, "picture");
               int urlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "url");
               int languageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "language");
               int updatedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated");
               int mapIndex = CursorUtil.getColumnIndexOrThrow(cursor, "map");
               int regionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "region");
               int weightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "weight");
               int bidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bid");
               banners = new ArrayList<>(cursor.getCount());

               while (cursor.moveToNext()) {
                  int id = cursor.getInt(idIndex);
                  String title;
                  if (cursor.isNull(titleIndex)) {
                     title = null;
                  } else {
                     title = cursor.getString(titleIndex);
                  }

                  String subtitle;
                  if (cursor.isNull(subtitleIndex)) {
                     subtitle = null;
                  } else {
                     subtitle = cursor.getString(subtitleIndex);
                  }

                  String picture;
                  if (cursor.isNull(pictureIndex)) {
                     picture = null;
                  } else {
                     picture = cursor.getString(pictureIndex);
                  }

                  String url;
                  if (cursor.isNull(urlIndex)) {
                     url = null;
                  } else {
                     url = cursor.getString(urlIndex);
                  }

                  String bannerLanguage;
                  if (cursor.isNull(languageIndex)) {
                     bannerLanguage = null;
                  } else {
                     bannerLanguage = cursor.getString(languageIndex);
                  }

                  // Constructor arguments follow the table's column order, from id to bid.
                  banners.add(
                     new BannerItemDB(
                        id,
                        title,
                        subtitle,
                        picture,
                        url,
                        bannerLanguage,
                        cursor.getLong(updatedIndex),
                        cursor.getInt(mapIndex),
                        cursor.getInt(regionIndex),
                        cursor.getInt(weightIndex),
                        cursor.getLong(bidIndex)
                     )
                  );
               }
            } finally {
               cursor.close();
               query.release();
            }

            return banners;
         }
      }, continuation);
   }

   @Override
   public Object insertBanner(BannerItemDB item, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // The explicit transaction makes the insert all-or-nothing: without
            // setTransactionSuccessful, endTransaction rolls it back.
            BannerDao_Impl.this.__db.beginTransaction();

            try {
               BannerDao_Impl.this.__insertionAdapterOfBannerItemDB.insert(item);
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               Unit unit = Unit.INSTANCE;
               return unit;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object insertBanners(List<BannerItemDB> items, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            BannerDao_Impl.this.__db.beginTransaction();

            try {
               // All items are written in one transaction, so a failure on any item rolls back the
               // whole list.
               BannerDao_Impl.this.__insertionAdapterOfBannerItemDB.insert(items);
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               Unit unit = Unit.INSTANCE;
               return unit;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object removeAbsentBanners(String language, int map, int region, List<Integer> actualIds, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Built on each call because the number of placeholders depends on actualIds, so it
            // cannot be a shared statement.
            StringBuilder builder = StringUtil.newStringBuilder().append("DELETE FROM banner WHERE region = ? AND language = ? AND map IN (0,?) AND id NOT IN (");
            // One placeholder per id: actualIds [5, 9] gives id NOT IN (?,?), bound at positions 4
            // and 5 after region, language and map. SQLite accepts an empty list, and NOT IN () is
            // true for every row, so all matching banners are deleted.
            StringUtil.appendPlaceholders(builder, actualIds.size());
            builder.append(")");
            SupportSQLiteStatement statement = BannerDao_Impl.this.__db.compileStatement(builder.toString());
            statement.bindLong(1, region);
            if (language == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, language);
            }

            statement.bindLong(3, map);
            int index = 4;
            // A null entry is bound as NULL; under SQL rules NOT IN is then never true, so no row
            // is deleted.
            for (Integer id : actualIds) {
               if (id == null) {
                  statement.bindNull(index);
               } else {
                  statement.bindLong(index, id.intValue());
               }

               index++;
            }

            // Binding happens before the transaction starts; only the delete itself runs inside
            // it.
            BannerDao_Impl.this.__db.beginTransaction();

            Unit unit;
            try {
               statement.executeUpdateDelete();
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
            }

            return unit;
         }
      }, continuation);
   }

   @Override
   public Object removeAllBanners(String language, int map, int region, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Shared statement: taken here and handed back in the finally block below, after the
            // transaction ends.
            SupportSQLiteStatement statement = BannerDao_Impl.this.__preparedStmtOfRemoveAllBanners.acquire();
            statement.bindLong(1, region);
            if (language == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, language);
            }

            statement.bindLong(3, map);
            BannerDao_Impl.this.__db.beginTransaction();

            Unit unit;
            try {
               statement.executeUpdateDelete();
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
               BannerDao_Impl.this.__preparedStmtOfRemoveAllBanners.release(statement);
            }

            return unit;
         }
      }, continuation);
   }

   @Override
   public Object removeAllNotActualBanners(List<BannerListItem> banners, int map, int region, String language, Continuation<? super Unit> continuation) {
      // Kind 0 makes the dispatcher call invokeRemoveAllNotActual, so whatever the inherited body
      // does runs inside this one suspending transaction.
      return RoomDatabaseKt.withTransaction(this.__db, new DaoCallDispatcher(this, banners, map, region, language, 0), continuation);
   }

   @Override
   public Object removeNotActualBanner(int id, String language, long updated, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Parameters are id, language, then the updated value that the row must differ from to
            // be deleted.
            SupportSQLiteStatement statement = BannerDao_Impl.this.__preparedStmtOfRemoveNotActualBanner.acquire();
            statement.bindLong(1, id);
            if (language == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, language);
            }

            statement.bindLong(3, updated);
            BannerDao_Impl.this.__db.beginTransaction();

            Unit unit;
            try {
               statement.executeUpdateDelete();
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
               BannerDao_Impl.this.__preparedStmtOfRemoveNotActualBanner.release(statement);
            }

            return unit;
         }
      }, continuation);
   }

   @Override
   public Object updateBannerWeight(int id, int weight, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Parameter 1 is the new weight, 2 the id, and 3 the weight again for the inequality
            // guard.
            SupportSQLiteStatement statement = BannerDao_Impl.this.__preparedStmtOfUpdateBannerWeight.acquire();
            statement.bindLong(1, weight);
            statement.bindLong(2, id);
            statement.bindLong(3, weight);
            BannerDao_Impl.this.__db.beginTransaction();

            Unit unit;
            try {
               // A row already at this weight is left untouched, so no change is made for it.
               statement.executeUpdateDelete();
               BannerDao_Impl.this.__db.setTransactionSuccessful();
               unit = Unit.INSTANCE;
            } finally {
               BannerDao_Impl.this.__db.endTransaction();
               BannerDao_Impl.this.__preparedStmtOfUpdateBannerWeight.release(statement);
            }

            return unit;
         }
      }, continuation);
   }
}
