/*
 * Keeps a local DAO cache of regions and their maps in step with remote helpers, and rebuilds API
 * model objects from the cached rows. updateMaps fetches the remote map list and drops local maps
 * that are no longer listed. It downloads only the maps not yet stored, in parallel, and writes
 * each one's groups, features, tags and tag-to-feature links in that order. It then rewrites
 * ordering weights for every listed map. clearMapData reconciles regions the same way, and the
 * read methods query the DAO on the IO dispatcher. The current selections are shared through
 * SessionStore, FeatureFlags and the "settings" SharedPreferences.
 */
package repository

import android.content.Context
import androidx.core.content.edit
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapGroup
import ru.cyvezo.transport.api.models.map.MapItem
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.map.MapTag
import api.helpers.MapHelper
import api.helpers.RegionsHelper
import ru.cyvezo.transport.cache.map.MapDao
import ru.cyvezo.transport.cache.map.MapFeatureItemDB
import ru.cyvezo.transport.cache.map.MapGroupItemDB
import ru.cyvezo.transport.cache.map.MapItemDB
import ru.cyvezo.transport.cache.map.MapTagItemDB
import ru.cyvezo.transport.cache.map.MapTagRefItemDB
import app.error.APIException
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import app.prefs.Logging
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class MapsWorkerImpl(
    private val regionsHelper: RegionsHelper,
    private val mapHelper: MapHelper,
    val mapDao: MapDao
) : MapRepository {

    /**
     * Returns the centre of the bounding box that holds every tag coordinate, so tags at (10,20)
     * and (12,24) give (11,22); a map with no tags yields (0,0).
     */
    override fun toLatLng(mapItem: MapItem): LatLng {
        if (mapItem.tags.isNotEmpty()) {
            val boundsBuilder = LatLngBounds.Builder()
            mapItem.tags.forEach {
                boundsBuilder.include(LatLng(it.lat, it.lng))
            }
            val latLngBounds = boundsBuilder.build()
            return latLngBounds.center
        }
        return LatLng(0.0, 0.0)
    }

    /**
     * Rows with a repeated id keep only their first occurrence; each row's updated value is read
     * as epoch milliseconds and formatted with the SERVER_FULL pattern in the default time zone.
     */
    override suspend fun getMapListItems(regionId: Int, regionName: String): MutableList<MapListItem> = withContext(Dispatchers.IO) {
        var dbItemProc = mapDao.getAllMaps(regionId, regionName)
        dbItemProc = dbItemProc.distinctBy { it.id }
        val output = ArrayList<MapListItem>(dbItemProc.size)
        for (i in dbItemProc) {
            val sdf = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
            val date = try { sdf.format(Date(i.updated)) } catch (ignored: ParseException) { "" }
            output.add(
                MapListItem(
                    i.id,
                    i.name,
                    date
                )
            )
        }
        output
    }

    /**
     * fetchMapsList throws APIException on a rejected status, so in that case nothing local is
     * removed or changed.
     */
    suspend fun updateMaps(regionId: Int, skipSettings: Boolean, regionName: String) = withContext(Dispatchers.IO) {
        val maps = fetchMapsList(regionId)
        // Stale maps are removed before the local ids are read, so the id check below sees only
        // maps that are still listed remotely.
        mapDao.removeAllNotActualMaps(maps, regionId, regionName)

        if (maps.isNotEmpty()) {
            var localMapIds = mapDao.getAllMapsIds(regionId, regionName)
            try {
                val mustBeSize = localMapIds.size
                val setLocalMapIds = localMapIds.toSet()
                // Duplicate ids make the set smaller than the list, e.g. [3,3,5] gives 2 against
                // 3; every map of the region is then wiped and ids re-read, so all listed maps are
                // downloaded again.
                if (setLocalMapIds.size != mustBeSize) {
                    mapDao.removeAllMaps(regionName, regionId)
                    localMapIds = mapDao.getAllMapsIds(regionId, regionName)
                }
            } catch (ignored: Exception) {

            }

            val jobs = ArrayList<Deferred<MapItem?>>(maps.size)
            // Only maps with no local copy are fetched, each as a child async of this IO scope;
            // maps whose fetch returns null are dropped by filterNotNull and stay absent until a
            // later run.
            for (listItem in maps.filter { localMapIds.contains(it.id) == false }) {
                jobs +=
                    async { fetchMapItem(regionId, listItem) }
            }
            val items = jobs.awaitAll().filterNotNull()

            for (item in items) {
                // The key returned by insertMap is used as mapId for every child row written
                // below.
                val mapId = mapDao.insertMap(
                    MapItemDB(
                        item.id,
                        item.name,
                        regionName,
                        0,
                        regionId,
                        99999
                    )
                )
                // Groups must be stored before features, because each feature's group gid is
                // looked up by mapId and remote group id; first() throws if a feature names a
                // group that is missing, which ends the whole update.
                mapDao.insertGroups(item.groups.map {
                    MapGroupItemDB(
                        it.id,
                        it.name,
                        mapId
                    )
                })
                mapDao.insertFeatures(item.features.map {
                    // the first lookup's result is not used
                    mapDao.getGroupGid(mapId, it.group)
                    MapFeatureItemDB(
                        it.id,
                        it.name,
                        it.filter,
                        it.display,
                        it.group,
                        mapDao.getGroupGid(mapId, it.group).first()
                    )
                })
                val tagEvent = item.tags.map {
                    MapTagItemDB(
                        it.name,
                        it.address,
                        it.description ?: "",
                        it.lat,
                        it.lng,
                        it.status,
                        mapId
                    )
                }
                // tagEvent keeps the order of item.tags, so index pairs each inserted tag row with
                // its remote feature id list; feature ids not found for this map are skipped.
                for ((index, tag) in tagEvent.withIndex()) {
                    val tagId = mapDao.insertTag(tag)
                    for (featureFid in item.tags[index].features) {
                        val feature = mapDao.getFeaturesFid(mapId, featureFid).firstOrNull()
                        if (feature != null) {
                            mapDao.insertTagRef(
                                MapTagRefItemDB(tagId, feature)
                            )
                        }
                    }
                }
                val sdf = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
                // -1 is stored as the updated time when item.updated does not match
                // DatePatterns.SERVER_FULL.
                var utcTime: Long = -1
                try {
                    utcTime = sdf.parse(item.updated).time
                } catch (ignored: ParseException) {

                }
                // Written after all child rows, so a stored updated time follows a completed write
                // of the map's contents.
                mapDao.updateMapUpdated(mapId, utcTime)
            }
            // Each listed map, new or already cached, gets its position in the remote list as
            // weight, e.g. the third map gets 2.
            maps.forEachIndexed { i, v ->
                mapDao.updateMapWeight(v.id, i)
            }
        }
        // If the session city is 0 or missing from the fresh list, it becomes the first listed
        // map, or 0 when the list is empty.
        if (!skipSettings) {
            var selectedMapExists = false
            if (SessionStore.session.city != 0) {
                val mapIdsLocal = maps.map { it.id }
                selectedMapExists = mapIdsLocal.contains(SessionStore.session.city)
            }
            if (!selectedMapExists) {
                if (maps.isNotEmpty()) {
                    SessionStore.session.city = maps[0].id
                } else {
                    SessionStore.session.city = 0
                }
            }
            // mapsAllowed becomes true only when the region has at least one stored tag; an
            // exception leaves the flag as it was.
            try {
                mapDao.getAllMapsIds(regionId, regionName)
                FeatureFlags.mapsAllowed = isMapDownloaded(regionId, regionName)
            } catch (ignored: Exception) {

            }
        }
    }


    /**
     * fetchRegionsList throws APIException on any non-zero status, so the DAO is only touched with
     * an accepted list.
     */
    override suspend fun clearMapData(token: String) = withContext(Dispatchers.IO) {
        val regions = fetchRegionsList()
        mapDao.addNewAndremoveAllNotActualRegions(regions, token)
        if (regions.isNotEmpty()) {
            // The region weight equals its position in the remote list, as with map weights.
            regions.forEachIndexed { i, v ->
                mapDao.updateRegionWeight(v.id, i)
            }
            var regionExists = false
            if (SessionStore.region != 0) {
                val regionsIds = regions.map { it.id }
                regionExists = regionsIds.contains(SessionStore.region)
            }
            // A stored region of 0 or one no longer listed is replaced by the first listed region
            // and its group.
            if (!regionExists) {
                val regionId = if (regions.isNotEmpty()) {
                    regions[0].id
                } else {
                    0
                }
                val regionGroup = if (regions.isNotEmpty()) {
                    regions[0].group
                } else {
                    0
                }
                // The androidx edit block applies region-group asynchronously, while region below
                // is committed synchronously; both are written before SessionStore is updated and
                // the profile reloaded.
                App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit { putInt("region-group", regionGroup) }
                SessionStore.regionGroup = regionGroup
                App.state.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit(commit = true) { putInt("region", regionId) }
                SessionStore.region = regionId
                Logging.logger.log(Logging.TAG.PROBLEM, "INIT MAPsWORKER")
                SessionStore.session.loadProfile()
            }
        }
    }

    /**
     * Rows with a repeated id keep only their first occurrence, in DAO order.
     */
    override suspend fun getRegions(token: String): MutableList<RegionItem> = withContext(Dispatchers.IO) {
        val regionsRaw = mapDao.getAllRegions(token)
        val regions = ArrayList<RegionItem>(regionsRaw.size)
        for (item in regionsRaw.distinctBy { it.id }) {
            regions.add(
                RegionItem(
                    item.id,
                    item.name,
                    item.batch
                )
            )
        }
        regions
    }

    /**
     * Always runs the full update, including the session city and mapsAllowed step.
     */
    override suspend fun saveMapItem(regionId: Int, regionName: String) {
        updateMaps(regionId, false, regionName)
    }

    override suspend fun getMapItem(mapItem: MapListItem, regionName: String): MapItem {
        return getMap(mapItem, null, regionName)
    }

    override suspend fun getMapItemWithFeatures(mapItem: MapListItem, mapItemFeatures: List<MapFeature>, lang: String): MapItem =
        getMap(mapItem, mapItemFeatures, lang)

    override suspend fun updateMapFilter(tag: Int, filtered: Boolean, language: String) = withContext(Dispatchers.IO) {
        mapDao.updateFeatureFilter(tag, filtered, language)
    }

    /**
     * Groups, features and tags are read in three separate IO blocks; filters reach only
     * getMapTags, so features are returned unfiltered, and updated is taken from the list item
     * rather than the database.
     */
    suspend fun getMap(
        mapItem: MapListItem,
        filters: List<MapFeature>?,
        regionName: String
    ): MapItem {
        val groups = withContext(Dispatchers.IO) {
            mapDao.getGroups(mapItem.id, regionName).map { MapGroup(it.id, it.name) }
        }
        val features = withContext(Dispatchers.IO) {
            mapDao.getFeatures(mapItem.id, regionName).map { MapFeature(it.id, it.groupId, it.name, it.filter, it.display) }
        }
        val tags = withContext(Dispatchers.IO) {
            getMapTags(mapItem.id, regionName, filters)
        }
        return MapItem(
            mapItem.id,
            mapItem.name,
            groups,
            features,
            tags,
            mapItem.updated
        )
    }

    /**
     * True only when getAllTags returns a non-null, non-empty result; any exception counts as not
     * downloaded.
     */
    override suspend fun isMapDownloaded(regionId: Int, regionName: String): Boolean {
        return try {
            val mapTags = mapDao.getAllTags(regionId, regionName)
            mapTags.isNullOrEmpty() == false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Accepts status 0 or 7; filter, display and tag status become true only for the value 1.
     * Missing data or any other status yields null instead of throwing, unlike fetchMapsList.
     */
    private suspend fun fetchMapItem(regionId: Int, mapItem: MapListItem): MapItem? {
        val remoteItemResult = mapHelper.getMap(regionId, mapItem.id)
        if (remoteItemResult.status == 0 || remoteItemResult.status == 7) {
            val remoteItem = remoteItemResult.data?.map ?: return null
            return MapItem(
                mapItem.id,
                mapItem.name,
                remoteItem.groups,
                remoteItem.features.map { MapFeature(it.id, it.group, it.name, it.filter == 1, it.display == 1) },
                remoteItem.tags.map { MapTag(it.name, it.address, it.description, it.lat, it.lng, it.status == 1, it.features) },
                mapItem.updated
            )
        } else {
            return null
        }
    }

    /**
     * Accepts status 0 or 7, turning missing data into an empty list; any other status is thrown
     * as APIException carrying that status.
     */
    private suspend fun fetchMapsList(regionId: Int): List<MapListItem> {
        val remoteItemResult = mapHelper.getMapsList(regionId)
        if (remoteItemResult.status == 0 || remoteItemResult.status == 7) {
            return remoteItemResult.data?.mapsList ?: listOf()
        } else {
            throw APIException(remoteItemResult.status)
        }
    }

    /**
     * Unlike the map calls, only status 0 is accepted here; missing data gives an empty list.
     */
    suspend fun fetchRegionsList(): List<RegionItem> {
        val remoteItemResult = regionsHelper.getRegions()
        if (remoteItemResult.status == 0) {
            return remoteItemResult.data?.regions ?: listOf()
        }
        throw APIException(remoteItemResult.status)
    }

}
