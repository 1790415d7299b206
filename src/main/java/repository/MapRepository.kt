/*
 * Declares access to map data by language. It lists maps and regions, loads one map item with or
 * without given features, checks and clears downloaded data, saves a map, updates filters, and
 * converts an item to coordinates.
 */
package repository

import com.google.android.gms.maps.model.LatLng
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapItem
import ru.cyvezo.transport.api.models.map.MapListItem

interface MapRepository {
    suspend fun getMapItem(mapItem: MapListItem, lang: String): MapItem
    suspend fun getMapItemWithFeatures(mapItem: MapListItem, mapItemFeatures: List<MapFeature>, lang: String): MapItem
    suspend fun getMapListItems(requiredMap: Int, lang: String): MutableList<MapListItem>
    suspend fun getRegions(lang: String): MutableList<RegionItem>
    suspend fun isMapDownloaded(selected: Int, lang: String): Boolean

    suspend fun clearMapData(lang: String)
    suspend fun updateMapFilter(tag: Int, filtered: Boolean, language: String)
    suspend fun saveMapItem(mapId: Int, language: String)

    /**
     * Unlike the other members, toLatLng does not suspend and can be called outside a coroutine.
     */
    fun toLatLng(mapItem: MapItem): LatLng
}
