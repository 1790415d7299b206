package androidx.activity

import androidx.room.RoomDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** Dispatchers over a database's own executors, as Room's coroutine helpers use them. */
object RoomDispatchers {

    fun queryDispatcher(db: RoomDatabase): CoroutineDispatcher = db.queryExecutor.asCoroutineDispatcher()

    fun transactionDispatcher(db: RoomDatabase): CoroutineDispatcher = db.transactionExecutor.asCoroutineDispatcher()
}
