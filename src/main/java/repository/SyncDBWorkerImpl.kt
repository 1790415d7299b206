package repository

import app.prefs.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.cache.sync.SyncDao
import ru.cyvezo.transport.cache.sync.SyncItemDB

class SyncDBWorkerImpl(private val syncDao: SyncDao) : ApiCaller {
    override suspend fun callApi(type: Int, id: String): Boolean {
        return withContext(Dispatchers.IO) {
            // Records older than one hour are deleted first, so only syncs from the last hour
            // count.
            val old = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)
            syncDao.removeOldSyncs(old)
            // Lookups are scoped to the current region.
            val group = SessionStore.region
            val items = syncDao.getLastSyncTimeout(id, type, group)
            // True means a matching recent sync already exists.
            items.isNotEmpty()
        }
    }

    /**
     * Records a sync for this type and id with the current time and region.
     */
    override suspend fun callApiAsync(type: Int, id: String) {
        val time = System.currentTimeMillis()
        val group = SessionStore.region
        val syncItem = SyncItemDB(id, type, time, group)
        syncDao.insertSync(syncItem)
    }
}
