/*
 * Exposes the online region list by delegating directly to fetchRegionsList.
 */
package repository

import ru.cyvezo.transport.api.models.info.RegionItem

suspend fun MapsWorkerImpl.getRegionsOnline(): List<RegionItem> {
    return fetchRegionsList()
}
