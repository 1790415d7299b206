/*
 * Reads map features for a group id and query from the owner's DAO, keeps only the first row for
 * each id, and converts each row into an API MapFeature.
 */
package repository

import ru.cyvezo.transport.api.models.map.MapFeature

class MapFeaturesLoader(
    private val owner: MapsWorkerImpl,
    private val groupId: Int,
    private val query: String,
) {

    suspend fun load(): List<MapFeature> {
        return owner.mapDao.getFeatures(groupId, query)
            .distinctBy { it.id }
            .map { feature ->
                MapFeature(
                    id = feature.id,
                    group = feature.groupId,
                    name = feature.name,
                    filter = feature.filter,
                    display = feature.display,
                )
            }
    }
}
