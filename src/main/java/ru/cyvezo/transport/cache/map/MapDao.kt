/*
 * Keeps a local Room cache of map regions, maps, tags, groups, features and their link tables in
 * step with lists fetched elsewhere. The two sync methods delete rows missing from the incoming
 * list, insert or update what remains, and then run orphan-cleanup deletes in a fixed order. The
 * read methods build raw SQL for tags, either for a whole region or for one map, optionally
 * narrowed by selected features. The abstract members are Room-generated single statements that
 * the open methods combine.
 */
package ru.cyvezo.transport.cache.map

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import java.text.ParseException
import java.text.SimpleDateFormat
import ru.cyvezo.transport.api.models.info.RegionItem
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapListItem
import app.prefs.DateUtils

@Dao
abstract class MapDao {

    /**
     * Заполнение таблиц информацией из списка реестров
     */
    open suspend fun addNewAndremoveAllNotActualRegions(regions: List<RegionItem>, language: String) {
        // This delete has no language filter, so a region missing from this list is removed in
        // every language.
        removeAbsentRegions(regions.map { it.id })
        try {
            val all = getAllRegions(language)
            // If any id appears twice for this language, every region in the language is deleted.
            // They are then re-read below and reinserted as new rows, which also resets their
            // weights.
            if (all.distinctBy { it.id }.size != all.size) {
                // Удаление дублированной информации
                removeAllRegions(language)
            }
        } catch (e: Exception) {
            // Ошибки чтения и удаления игнорируются
        }
        // Read again after the possible wipe. A failed read yields an empty list, so every
        // incoming region takes the insert path.
        val existingRegionsIds = try {
            val existingRegions = getAllRegions(language).map { it.id }
            existingRegions
        } catch (e: Exception) {
            emptyList()
        }
        // Example: stored ids [1,2], incoming [2,3]. Id 1 was deleted above, 2 is updated in
        // place, and 3 is inserted. Because insertRegion ignores conflicts, an insert that
        // collides leaves the old row untouched.
        regions.forEach {
            if(existingRegionsIds.contains(it.id)) {
                // Если регион уже существует, то обновляем только информацию по нему без изменения веса. Вес обновляем по запросу (updateRegionWeight)
                updateRegionNameAndGroup(it.id, it.name, it.group, language)
            } else {
                // Если региона ещё нет, то добавляем его с весом 9999
                insertRegion(RegionItemDB(it.id, it.name, it.group, language, 9999))
            }
        }
        // Order matters: tags are dropped only after their maps are gone, and tag refs only after
        // their tags are gone. Each delete can orphan rows that a later step removes.
        removeNotActualMaps()
        removeNotActualTags()
        removeNotActualGroups()
        removeNotActualFeatures()
        removeNotActualRefs()
    }

    /**
     * Удаление отсутствующих и необновлённых карт и связанных с ними данных
     */
    open suspend fun removeAllNotActualMaps(maps: List<MapListItem>, region: Int, language: String) {
        val mapIds = maps.map { it.id }
        // Absent maps are removed for this region regardless of language.
        removeAbsentMaps(mapIds, region)
        maps.forEach {
            val id = it.id
            val updated = it.updated
            // The server timestamp is parsed with the shared pattern in the default locale and
            // time zone.
            val dateFormat = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
            // If parsing fails, -1 stays. The delete below then only hits rows whose stored time
            // is below -1, so in practice the row is kept.
            var date: Long = -1
            try {
                date = dateFormat.parse(updated).time
            } catch (e: ParseException) {
                // Дата не распознана, остаётся -1
            }
            // Deletes the stored map only if its saved time is strictly older. Example: stored
            // 1000, server 2000 deletes it; stored 2000 keeps it.
            removeNotUpdatedMaps(id, language, date)

        }
        // Same cleanup chain as the region sync, minus the region-ref check on maps.
        removeNotActualTags()
        removeNotActualGroups()
        removeNotActualFeatures()
        removeNotActualRefs()
    }

    /**
     * The region is inlined as an integer. The second argument fills the only placeholder and is
     * compared with m.language. DISTINCT collapses duplicate tag rows produced by the join.
     */
    open suspend fun getAllTags(region: Int, feature: String): List<MapTagItemDB> {
        return getAllTags(
                SimpleSQLiteQuery(
                        "SELECT DISTINCT t.name, t.address, t.description, t.lat, t.lng, t.status, t.mid, t.tid " +
                        "FROM map_tag t " +
                        "INNER JOIN map m ON m.mid = t.mid " +
                        "WHERE m.region = $region " +
                        "AND m.language = ? " +
                        "ORDER BY t.tid ASC",
                        arrayOf<Any>(feature)
                )
        )
    }

    /**
     * Returns the feature ids, not their fid keys, linked to one tag through map_tag_ref, in fid
     * order. The tag id is inlined, so no arguments are bound.
     */
    open suspend fun getTagFeatures(tagId: Long): List<Int> {
        return getTagFeaturesInternal(
                SimpleSQLiteQuery(
                        "SELECT f.id FROM map_feature f INNER JOIN map_tag_ref r ON r.fid = f.fid WHERE r.tid = $tagId ORDER BY f.fid ASC",
                        arrayOf<Int>()
                )
        )
    }

    /**
     * Without features, returns every tag of the map in the language. With features, a tag must
     * match at least one selected feature in every group (OR within a group, AND across groups).
     */
    open suspend fun getTags(id: Int, language: String, features: List<MapFeature>? = null): List<MapTagItemDB> {
        var sqlString = ""
        val bindArgs = mutableListOf<Any>()
        if(features.isNullOrEmpty()) {
            sqlString = "SELECT DISTINCT t.name, t.address, t.description, t.lat, t.lng, t.status, t.mid, t.tid " +
                        "FROM map_tag t " +
                        "INNER JOIN map m ON m.mid = t.mid " +
                        "WHERE m.id = $id " +
                        "AND m.language = ? " +
                        "ORDER BY t.tid ASC"
            bindArgs.add(language)
        } else {
            // Идентификаторы признаков, сгруппированные по группе
            val sortedFeatures: HashMap<Int, ArrayList<Int>> = hashMapOf()
            // Example: features (group 1, id 5), (group 1, id 6), (group 2, id 9) give {1:[5,6],
            // 2:[9]}.
            features.forEach {
                if(sortedFeatures.containsKey(it.group)) {
                    sortedFeatures[it.group]!!.add(it.id)
                } else {
                    sortedFeatures[it.group] = arrayListOf(it.id)
                }
            }
            sqlString = "SELECT DISTINCT t.name, t.address, t.description, t.lat, t.lng, t.status, t.mid, t.tid " +
                    "FROM map_tag t"
            // Suffix for the subquery aliases t0, t1 and so on, so each join has a distinct name.
            var iter = 0
            // One inner join per group, so a tag missing from any group's subquery is dropped.
            // HashMap iteration order does not change the result. For the example above: t0
            // filters f.id IN ('5','6') and t1 filters IN ('9').
            sortedFeatures.forEach { (_, value) ->
                sqlString += " INNER JOIN " +
                            "(SELECT * FROM map_tag t " +
                            "INNER JOIN map_tag_ref ref ON ref.tid = t.tid " +
                            "INNER JOIN map_feature f ON f.fid = ref.fid " +
                            "INNER JOIN map m ON m.mid = t.mid " +
                            "WHERE m.id = $id " +
                            "AND m.language = ? " +
                            "AND f.id IN (${value.joinToString(prefix = "'", postfix = "'", separator = "','")})) t$iter " +
                            "ON t$iter.tid = t.tid"
                // Each subquery holds one placeholder, so the language is bound once per group to
                // keep the argument count equal to the number of placeholders.
                bindArgs.add(language)
                iter++
            }
            sqlString += " ORDER BY t.tid ASC"
        }

        return getTags(
                SimpleSQLiteQuery(
                        sqlString,
                        bindArgs.toTypedArray()
                )
        )
    }

    /**
     * Only id is selected. The region sync uses the result just for id comparison and duplicate
     * detection.
     */
    @Query("SELECT id FROM map_region WHERE language = :language")
    abstract suspend fun getAllRegions(language: String): List<RegionItemDB>

    @Query("SELECT id FROM map WHERE region = :region AND language = :language")
    abstract suspend fun getAllMaps(region: Int, language: String): List<MapItemDB>

    /**
     * Returns internal mid keys, whereas getAllMaps reads the external id column.
     */
    @Query("SELECT mid FROM map WHERE region = :region AND language = :language")
    abstract suspend fun getAllMapsIds(region: Int, language: String): List<Int>

    @Query("SELECT id FROM map_group WHERE region = :region AND language = :language")
    abstract suspend fun getGroups(region: Int, language: String): List<MapGroupItemDB>

    @Query("SELECT id FROM map_feature WHERE region = :region AND language = :language")
    abstract suspend fun getFeatures(region: Int, language: String): List<MapFeatureItemDB>

    @Query("SELECT fid FROM map_feature WHERE id = :id AND region = :region")
    abstract suspend fun getFeaturesFid(id: Long, region: Int): List<Long>

    @Query("SELECT gid FROM map_group WHERE id = :id AND region = :region")
    abstract suspend fun getGroupGid(id: Long, region: Int): List<Long>

    @Query("SELECT id FROM map_group WHERE gid = :id")
    abstract suspend fun getGroupId(id: Long): Int

    @RawQuery
    abstract suspend fun getTags(query: SupportSQLiteQuery): List<MapTagItemDB>

    @RawQuery
    abstract suspend fun getTagFeaturesInternal(query: SupportSQLiteQuery): List<Int>

    @RawQuery
    abstract suspend fun getAllTags(query: SupportSQLiteQuery): List<MapTagItemDB>

    @Query("DELETE FROM map_region WHERE id NOT IN (:ids)")
    abstract suspend fun removeAbsentRegions(ids: List<Int>)

    @Query("DELETE FROM map WHERE id NOT IN (:ids) AND region = :region")
    abstract suspend fun removeAbsentMaps(ids: List<Int>, region: Int)

    /**
     * Strict less-than: an equal timestamp keeps the row.
     */
    @Query("DELETE FROM map WHERE updated < :updated AND id = :id AND language = :language")
    abstract suspend fun removeNotUpdatedMaps(id: Int, language: String, updated: Long)

    @Query("DELETE FROM map_region WHERE language = :language")
    abstract suspend fun removeAllRegions(language: String)

    /**
     * The language argument comes before region, unlike the other queries here.
     */
    @Query("DELETE FROM map WHERE region = :region AND language = :language")
    abstract suspend fun removeAllMaps(language: String, region: Int)

    /**
     * A map survives only while some map_region_ref row points at its mid.
     */
    @Query("DELETE FROM map WHERE NOT EXISTS (SELECT rid FROM map_region_ref WHERE map.mid = map_region_ref.mid)")
    abstract suspend fun removeNotActualMaps()

    @Query("DELETE FROM map_tag WHERE NOT EXISTS (SELECT mid FROM map WHERE map_tag.mid = map.mid)")
    abstract suspend fun removeNotActualTags()

    @Query("DELETE FROM map_group WHERE NOT EXISTS (SELECT gid FROM map_group_ref WHERE map_group.gid = map_group_ref.gid)")
    abstract suspend fun removeNotActualGroups()

    @Query("DELETE FROM map_feature WHERE NOT EXISTS (SELECT fid FROM map_feature_ref WHERE map_feature.fid = map_feature_ref.fid)")
    abstract suspend fun removeNotActualFeatures()

    @Query("DELETE FROM map_tag_ref WHERE NOT EXISTS (SELECT tid FROM map_tag WHERE map_tag.tid = map_tag_ref.tid)")
    abstract suspend fun removeNotActualRefs()

    /**
     * Matches by id in every language.
     */
    @Query("UPDATE map_region SET weight = :weight WHERE id = :id")
    abstract suspend fun updateRegionWeight(id: Int, weight: Int)

    /**
     * Matches by external id across all regions and languages.
     */
    @Query("UPDATE map SET weight = :weight WHERE id = :id")
    abstract suspend fun updateMapWeight(id: Int, weight: Int)

    /**
     * Sets the filter flag of the feature with this id on every map stored in the language.
     */
    @Query("UPDATE map_feature SET filter = :filtered WHERE id = :id AND gid IN (SELECT g.gid FROM map_group g INNER JOIN map m ON m.mid = g.mid WHERE m.language = :language)")
    abstract suspend fun updateFeatureFilter(id: Int, filtered: Boolean, language: String)

    /**
     * Keyed by the internal mid, not the external id.
     */
    @Query("UPDATE map SET updated = :updated WHERE mid = :id")
    abstract suspend fun updateMapUpdated(id: Long, updated: Long)

    /**
     * Weight is left as stored; only the row for this language changes.
     */
    @Query("UPDATE map_region SET name = :name, gid = :group WHERE id = :id AND language = :language")
    abstract suspend fun updateRegionNameAndGroup(id: Int, name: String, group: Int, language: String)

    /**
     * A conflicting region keeps the existing row, including its weight.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertRegion(region: RegionItemDB)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertRegions(region: List<RegionItemDB>)

    /**
     * Returns the row id of the inserted or replacing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMap(map: MapItemDB): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertMaps(map: List<MapItemDB>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTag(map: MapTagItemDB): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTags(map: List<MapTagItemDB>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTagRef(map: MapTagRefItemDB)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTagRefs(map: List<MapTagRefItemDB>)

    /**
     * For an ignored insert, Room returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertGroup(map: MapGroupItemDB): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertGroups(map: List<MapGroupItemDB>): List<Long>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertFeature(map: MapFeatureItemDB): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertFeatures(map: List<MapFeatureItemDB>): List<Long>

}
