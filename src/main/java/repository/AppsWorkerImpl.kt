/*
 * Wraps AppHelper calls for installing, removing and listing apps. Each runs on the IO dispatcher
 * and turns any nonzero response status into an APIException carrying that status. The methods
 * share only the helper and need no call order.
 */
package repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import api.helpers.AppHelper
import ru.cyvezo.transport.api.models.app.AppItem
import ru.cyvezo.transport.api.models.app.AppsListResponseData
import app.error.APIException

class AppsWorkerImpl(private val appHelper: AppHelper) : AppsWorker {
    override suspend fun installApp(appId: Int) {
        withContext(Dispatchers.IO) {
            val installAppResponse =
                appHelper.removeApp(appId)
            // Zero is the only status treated as success, so status 3 throws APIException(3).
            if (installAppResponse.status != 0) {
                throw APIException(installAppResponse.status)
            }
        }
    }

    override suspend fun uninstallApp(appId: Int) {
        withContext(Dispatchers.IO) {
            val removeAppResponse = appHelper.removeAppForced(appId)
            if (removeAppResponse.status != 0) {
                throw APIException(removeAppResponse.status)
            }
        }
    }

    override suspend fun getAppItems(): List<AppItem> {
        return withContext(Dispatchers.IO) {
            val appsListResponse = appHelper.getAppsList()
            if (appsListResponse.status != 0) {
                throw APIException(appsListResponse.status)
            }
            // Null data or a null apps list yields an empty list, but non-null data of another
            // type makes the cast throw ClassCastException.
            return@withContext (appsListResponse.data as AppsListResponseData?)?.apps
                ?: listOf<AppItem>()
        }
    }
}
