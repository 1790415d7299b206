/*
 * Returns map tags for an id and search query, each with its feature list attached. The DAO is
 * asked to filter by features first. If that throws and features were given, all tags for the
 * query are loaded and filtered in memory. With no features, a failure yields an empty list.
 */
package repository

import java.util.Collections
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapTag

internal suspend fun MapsWorkerImpl.getMapTags(id: Int, query: String, features: List<MapFeature>?): List<MapTag> =
    try {
        // distinct drops duplicate rows before the per-tag getTagFeatures lookup.
        mapDao.getTags(id, query, features).distinct().map {
            MapTag(it.name, it.address, it.description, it.lat, it.lng, it.status, mapDao.getTagFeatures(it.tid))
        }
    } catch (e: Exception) {
        if (features.isNullOrEmpty()) listOf()
        else {
            // feature ids grouped by feature group
            val groups = HashMap<Int, ArrayList<Int>>()
            for (feature in features) {
                if (groups.containsKey(feature.group)) {
                    groups[feature.group]!!.add(feature.id)
                } else {
                    groups[feature.group] = arrayListOf(feature.id)
                }
            }
            var tags = mapDao.getTags(id, query, null).distinct().map {
                MapTag(it.name, it.address, it.description, it.lat, it.lng, it.status, mapDao.getTagFeatures(it.tid))
            }
            // keep only tags that have at least one feature of every group
            for (entry in groups.entries) {
                // Each pass keeps only tags sharing an id with one group. With groups 1:[3,4] and
                // 2:[7], a tag with 4 and 7 stays, but one with only 3 is dropped.
                tags = tags.filter { !Collections.disjoint(it.features, entry.value) }
            }
            tags
        }
    }
