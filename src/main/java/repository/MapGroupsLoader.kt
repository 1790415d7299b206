/*
 * Reads groups for a group id and query from the owner's DAO, keeps the first row for each id, and
 * maps each to an API MapGroup.
 */
package repository

import ru.cyvezo.transport.api.models.map.MapGroup

class MapGroupsLoader(
    private val owner: MapsWorkerImpl,
    private val groupId: Int,
    private val query: String,
) {

    suspend fun load(): List<MapGroup> {
        return owner.mapDao.getGroups(groupId, query)
            .distinctBy { it.id }
            .map { group ->
                MapGroup(
                    id = group.id,
                    name = group.name,
                )
            }
    }
}
