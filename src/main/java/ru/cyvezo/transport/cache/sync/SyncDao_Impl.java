/*
 * Room DAO implementation for the `sync` table, reading and writing SyncItemDB rows keyed by
 * region, number and sector. Every method runs its work through CoroutinesRoom.execute and returns
 * the suspend result for the given Continuation. The lookup runs outside a transaction with a
 * cancellation signal, while the insert and both deletes each run inside their own database
 * transaction. The delete statements are shared, pre-built objects that each call acquires, binds
 * and releases in a finally block so they can be reused.
 */
package ru.cyvezo.transport.cache.sync;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SyncDao_Impl extends SyncDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<SyncItemDB> __insertionAdapterOfSyncItemDB;
    /**
     * Deletes expired rows of one region, number and sector; the field below deletes expired rows
     * across the whole table.
     */
    private final SharedSQLiteStatement __preparedStmtOfRemoveOldSyncs;
    private final SharedSQLiteStatement __preparedStmtOfRemoveOldSyncs_1;

    public SyncDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfSyncItemDB = new EntityInsertionAdapter<SyncItemDB>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that conflicts on a unique or primary key replace the
                // stored row instead of failing; nullif stores NULL in sid when the bound sid is
                // 0.
                return "INSERT OR REPLACE INTO `sync` (`number`,`sector`,`time`,`region`,`sid`) VALUES (?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, SyncItemDB syncItemDB) {
                // A null number is bound as SQL NULL rather than throwing.
                if (syncItemDB.getNumber() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, syncItemDB.getNumber());
                }
                statement.bindLong(2, syncItemDB.getSector());
                statement.bindLong(3, syncItemDB.getTime());
                statement.bindLong(4, syncItemDB.getRegion());
                // For example a new SyncItemDB with sid 0 is bound as 0 and written with sid NULL
                // by the nullif in the query.
                statement.bindLong(5, syncItemDB.getSid());
            }
        };
        this.__preparedStmtOfRemoveOldSyncs = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Deletes only the expired rows of the given region, number and sector.
                return "DELETE FROM sync WHERE time < ? AND (region = ? AND number = ? AND sector = ?)";
            }
        };
        this.__preparedStmtOfRemoveOldSyncs_1 = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM sync WHERE time < ?";
            }
        };
    }

    /**
     * No type converters are needed, because every column is a string or an integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Returns every row for the key, ordered by ascending sid, or an empty list when none match.
     */
    @Override
    public Object getLastSyncTimeout(String number, int sector, int region, Continuation<? super List<SyncItemDB>> continuation) {
        // The 3 is the placeholder count; the bind indexes follow the SQL order region, number,
        // sector, not the parameter order number, sector, region.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM sync WHERE region = ? AND number = ? AND sector = ? ORDER BY sid ASC", 3);
        query.bindLong(1, region);
        // In SQL, number = NULL is never true, so a null number always yields an empty list.
        if (number == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, number);
        }
        // Binds the sector argument and creates the cancellation signal
        query.bindLong(3, sector);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // false means no transaction is opened; the signal lets cancelling the coroutine cancel
        // the running query.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<SyncItemDB>>() {
            @Override
            public List<SyncItemDB> call() {
                Cursor cursor = DBUtil.query(SyncDao_Impl.this.__db, query, false, signal);
                try {
                    // Throws if the table lacks one of these columns, instead of silently reading
                    // index -1.
                    int numberIndex = CursorUtil.getColumnIndexOrThrow(cursor, "number");
                    int sectorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sector");
                    int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
                    int regionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "region");
                    int sidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sid");
                    // Sized from the cursor's row count, so the list never has to grow.
                    ArrayList<SyncItemDB> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new SyncItemDB(cursor.isNull(numberIndex) ? null : cursor.getString(numberIndex), cursor.getInt(sectorIndex), cursor.getLong(timeIndex), cursor.getInt(regionIndex), cursor.getLong(sidIndex)));
                    }
                    return arrayList;
                } finally {
                    // Runs even when mapping throws, so the cursor is always closed and the pooled
                    // query returned; the query must not be touched after release.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertSync(final SyncItemDB syncItemDB, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls
                // the insert back.
                SyncDao_Impl.this.__db.beginTransaction();
                try {
                    SyncDao_Impl.this.__insertionAdapterOfSyncItemDB.insert(syncItemDB);
                    SyncDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SyncDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Deletes rows of this key whose time is strictly below timeout; with timeout 1000 a row at
     * 999 goes and a row at 1000 stays.
     */
    @Override
    public Object removeOldSyncs(final long timeout, final String number, final int sector, final int region, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Binding happens before the transaction opens; the release in finally returns the
                // statement even if the delete throws.
                SupportSQLiteStatement acquire = SyncDao_Impl.this.__preparedStmtOfRemoveOldSyncs.acquire();
                acquire.bindLong(1, timeout);
                acquire.bindLong(2, region);
                String numberValue = number;
                // As in the lookup, a null number never matches, so no row is deleted.
                if (numberValue == null) {
                    acquire.bindNull(3);
                } else {
                    acquire.bindString(3, numberValue);
                }
                acquire.bindLong(4, sector);
                SyncDao_Impl.this.__db.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    SyncDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SyncDao_Impl.this.__db.endTransaction();
                    SyncDao_Impl.this.__preparedStmtOfRemoveOldSyncs.release(acquire);
                }
            }
        }, continuation);
    }

    /**
     * Deletes every row older than timeout regardless of region, number or sector.
     */
    @Override
    public Object removeOldSyncs(final long timeout, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement acquire = SyncDao_Impl.this.__preparedStmtOfRemoveOldSyncs_1.acquire();
                acquire.bindLong(1, timeout);
                SyncDao_Impl.this.__db.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    SyncDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    SyncDao_Impl.this.__db.endTransaction();
                    SyncDao_Impl.this.__preparedStmtOfRemoveOldSyncs_1.release(acquire);
                }
            }
        }, continuation);
    }
}
