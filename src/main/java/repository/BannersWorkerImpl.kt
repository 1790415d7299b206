/*
 * Keeps a local database cache of banners in step with the server and reads it back as Banner
 * models. refreshBanners fetches the server list and prunes the cache to it. It then fetches full
 * details only for ids not yet cached, concurrently, and inserts them with the picture
 * Base64-encoded and the date parsed to epoch milliseconds. Finally it sets each banner's weight
 * by its position in the server list. getBanners reverses the conversion for one language, type
 * and region, so it shows fresh data only after a refresh.
 */
package repository

import api.helpers.BannerHelper
import app.error.APIException
import app.prefs.CryptoUtils2
import app.prefs.DateUtils.DatePatterns
import app.prefs.Logging
import app.prefs.toBase64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import ru.cyvezo.transport.api.models.banner.Banner
import ru.cyvezo.transport.cache.banner.BannerDao
import ru.cyvezo.transport.cache.banner.BannerItemDB

class BannersWorkerImpl(
    private val bannersHelper: BannerHelper,
    private val dao: BannerDao
) : BannerRepository {

    /**
     * Returns null for a rejected status, a response without banner data, or any exception. A
     * single failing banner is then dropped by refreshBanners instead of aborting the whole
     * refresh. A missing map value becomes 0.
     */
    suspend fun loadBanner(bannerId: Int): Banner? {
        return try {
            Logging.log("BANNER_GET", bannerId.toString(), false)
            val response = bannersHelper.getBanner(bannerId)
            // Status 0 and status 7 are both accepted as success, the same check refreshBanners
            // applies.
            if (response.status == 0 || response.status == 7) {
                val bannerData = response.data?.banner ?: return null
                Banner(
                    bannerId, bannerData.title, bannerData.subtitle,
                    bannerData.picture, bannerData.url, bannerData.updated, bannerData.map ?: 0
                )
            } else null
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun getBanners(regionId: Int, typeId: Int, lang: String): List<Banner> =
        withContext(Dispatchers.IO) {
            // The cache can hold several rows with one id; distinctBy keeps only the first of
            // each.
            dao.getAllBanners(lang, typeId, regionId)
                .distinctBy { it.id }
                .map {
                    val updated = try {
                        // The cached date is epoch milliseconds and is turned back into the server
                        // date pattern, the form loadBanner receives.
                        SimpleDateFormat(DatePatterns.SERVER_FULL).format(Date(it.updated))
                    } catch (e: ParseException) {
                        ""
                    }
                    Banner(
                        it.id,
                        it.title,
                        it.subtitle,
                        CryptoUtils2.decodeBase64(it.picture),
                        it.url,
                        updated,
                        it.map
                    )
                }
        }

    override suspend fun refreshBanners(regionId: Int, typeId: Int, lang: String) {
        withContext(Dispatchers.IO) {
            val response2 = bannersHelper.getBanners()
            if (response2.status == 0 || response2.status == 7) {
                val banners = response2.data?.bannersList ?: emptyList()
                // An empty server list empties the cache for this language, type and region, and
                // ends the refresh before any fetching.
                if (banners.isEmpty()) {
                    dao.removeAllBanners(lang, typeId, regionId)
                    return@withContext
                } else {
                    // The server list is passed so the DAO can drop cached rows for this scope
                    // that the server no longer returns.
                    dao.removeAllNotActualBanners(banners, typeId, regionId, lang)
                }
                var ids = dao.getAllBannerIds(lang, typeId, regionId)
                try {
                    // Duplicated ids mean the cache is inconsistent: clear it and read the ids again
                    if (ids.toSet().size != ids.size) {
                        dao.removeAllBanners(lang, typeId, regionId)
                        ids = dao.getAllBannerIds(lang, typeId, regionId)
                    }
                } catch (e: Exception) {
                }
                // Only uncached ids are fetched, each in its own async, with failures filtered
                // out; for server ids 3, 5 and 8 with 5 cached, only 3 and 8 are requested.
                val banners2 = banners.filter { it.id !in ids }
                    .map { banner ->
                        async { loadBanner(banner.id) }
                    }
                    .awaitAll()
                    .filterNotNull()
                dao.insertBanners(banners2.map {
                    val updated = try {
                        // A date that fails to parse is stored as -1.
                        SimpleDateFormat(DatePatterns.SERVER_FULL).parse(it.updated).time
                    } catch (e: ParseException) {
                        -1L
                    }
                    BannerItemDB(
                        it.id,
                        it.title,
                        it.subtitle,
                        it.picture.toBase64(),
                        it.url,
                        lang,
                        updated,
                        it.map,
                        regionId,
                        99999
                    )
                })
                // Weights follow server order, so the first banner gets 0; this also overwrites
                // the 99999 given to each banner at insert.
                banners.forEachIndexed { index, banner -> dao.updateBannerWeight(banner.id, index) }
                return@withContext
            } else {
                // Any other status is raised as an APIException carrying that status code.
                throw APIException(response2.status)
            }
        }
    }

}
