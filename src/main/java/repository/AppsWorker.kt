/*
 * Declares suspending calls to list app items and to install or uninstall one by id.
 */
package repository

import ru.cyvezo.transport.api.models.app.AppItem

interface AppsWorker {

  suspend fun getAppItems(): List<AppItem>

  suspend fun installApp(appId: Int)

  suspend fun uninstallApp(appId: Int)

}
