/*
 * Keeps a local FAQ cache in step with a remote FaqHelper and reads entries back from it. Both
 * public methods run on Dispatchers.IO. updateFaq fetches the remote list, prunes and rebuilds the
 * cache, downloads missing entries concurrently through loadFaq, inserts them, reorders them by
 * weight, and then sets a feature flag. getFaq reads the rows for one version/devType/type triple
 * and turns stored epoch millis back into server-format date strings. Neither method depends on
 * the other being called first, but getFaq only returns what a prior updateFaq stored.
 */
package repository

import api.helpers.FaqHelper
import app.error.APIException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.invoke
import ru.cyvezo.transport.api.models.faq.Faq
import ru.cyvezo.transport.cache.faq.FaqDao
import ru.cyvezo.transport.cache.faq.FaqItemDB
import app.prefs.DateUtils
import app.prefs.FeatureFlags
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class FaqWorkerImpl(
    private val faqHelper: FaqHelper,
    private val faqDao: FaqDao
) : FaqWorker {

    /**
     * Returns null instead of throwing when the call fails, when the status is anything other than
     * 0 or 7, or when the question is missing, so callers can simply filterNotNull. A missing map
     * becomes 0.
     */
    private suspend fun loadFaq(id: Int): Faq? {
        return try {
            val faqHelper = faqHelper.getFaq(id)
            if ((faqHelper.status == 0 || faqHelper.status == 7) && (faqHelper.data != null) && (faqHelper.data?.question != null)){
                val faq = faqHelper.data.question
                Faq(
                    id = id,
                    title = faq.title,
                    answer = faq.answer,
                    updated = faq.updated,
                    map = faq.map ?: 0
                )
            }else{
                null
            }
        }catch (e: Exception){
            null
        }
    }

    /**
     * The DAO receives version as language, devType as map and type as region, as the named
     * arguments further down show.
     */
    override suspend fun getFaq(
        type: Int,
        devType: Int,
        version: String
    ): List<Faq> {
        return Dispatchers.IO.invoke {
            try{
                // When ids repeat, only the first row is kept. Rows with an empty title are
                // dropped, which also hides oversized entries that updateFaq stored blank.
                faqDao.getAllFaqs(version, devType, type)
                    .distinctBy { it.id }
                    .filter { it.title.isNotEmpty() }
                    .map {
                        val format = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
                        Faq(
                            id = it.id,
                            title = it.title,
                            answer = it.answer,
                            map = it.map,
                            updated = try {
                                format.format(Date(it.updated))
                            }catch (e: ParseException){
                                ""
                            }
                        )
                    }
            }catch (e: Exception){
                // Falls back to reading the cached entries one id at a time
                val faqs = mutableListOf<Faq>()
                try {
                    // Each id yields at most one entry through first(). An id whose query fails or
                    // comes back empty is skipped, and if listing the ids fails the result is
                    // empty. Unlike the main path, this path applies no empty-title filter.
                    faqDao.getAllFaqIds(version, devType, type).forEach { id ->
                        try {
                            faqs.add(
                                faqDao.getFaq(
                                    id = id,
                                    language = version,
                                    map = devType,
                                    region = type
                                ).map {
                                    val format = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
                                    Faq(
                                        id = it.id,
                                        title = it.title,
                                        answer = it.answer,
                                        map = it.map,
                                        updated = try {
                                            format.format(Date(it.updated))
                                        }catch (e: ParseException){
                                            ""
                                        }
                                    )
                                }.first()
                            )
                        }catch (e: Exception){}
                    }
                }catch (e: Exception){}
                faqs
            }
        }
    }

    override suspend fun updateFaq(
        type: Int,
        devType: Int,
        version: String
    ) {
        Dispatchers.IO.invoke {
            val faqHelper = faqHelper.getFaqList()
            // Any status other than 0 or 7 throws APIException before the cache is touched. A null
            // data or list counts as empty, so the cache for this triple is then cleared.
            val faqList = if ((faqHelper.status == 0 || faqHelper.status == 7)) {
                faqHelper?.data?.faqList ?: listOf()
            } else {
                throw APIException(faqHelper.status)
            }
            if (faqList.isEmpty()){
                faqDao.removeAllFaqs(version, devType, type)
                return@invoke
            }
            // Stale rows are removed before ids are read, so cash only holds ids that are still
            // listed remotely.
            faqDao.removeAllNotActualFaqs(faqList, devType, type, version)

            var cash = faqDao.getAllFaqIds(version, devType, type)
            try {
                // Duplicate ids mean the cache is inconsistent, so it is rebuilt
                if (cash.toHashSet().size != cash.size) {
                    faqDao.removeAllFaqs(version, devType, type)
                    cash = faqDao.getAllFaqIds(version, devType, type)
                }
            }catch (e: Exception){}

            // Only ids that are not yet cached are downloaded, so existing rows keep their stored
            // content.
            val addFaq = faqList.filter { !cash.contains(it.id) }
            // The fetches run concurrently in the invoke scope. Because loadFaq swallows its
            // errors, one failed fetch does not cancel the others.
            addFaq.map { async { loadFaq(it.id) } }.awaitAll()
                .filterNotNull()
                .filter {
                    // A row is inserted only if the database still has none for this id. A query
                    // error excludes the entry.
                    try {
                        val list = faqDao.getFaq(language = version, map = devType, region = type, id = it.id)
                        list.isNullOrEmpty()
                    }catch (e: Exception){
                        false
                    }
                }
                .map { item ->
                    // Entries too large for the cache are stored without title and answer
                    FaqItemDB(
                        id = item.id,
                        title = if ((item.title+item.answer).toByteArray(Charsets.UTF_8).size < 2_000_000) item.title else "",
                        answer = if ((item.title+item.answer).toByteArray(Charsets.UTF_8).size < 2_000_000) item.answer else "",
                        map = devType,
                        updated = try {
                            // The stored value is epoch millis, or -1 when the date cannot be
                            // parsed.
                            val format = SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL)
                            format.parse(item.updated).time
                        }catch (e: ParseException){ -1 },
                        language = version,
                        region = type,
                        weight = 99999
                    )
                }
                .let { faqs ->
                    faqDao.insertFaqs(faqs)
                }
            // Each listed id gets its position in the remote list as its weight; for example, the
            // third entry gets 2.
            val list = faqList.mapIndexed { index, faq -> Pair(index, faq.id) }
            list.forEach { item ->
                faqDao.updateFaqWeight(item.second, item.first)
            }
            try {
                // The flag is true only if at least one id remains cached after syncing. If the
                // lookup throws, the flag is left unchanged.
                FeatureFlags.setFaqAllowed(!(faqDao.getAllFaqIds(version, devType, type)).isEmpty())
            }catch (e: Exception){}
        }
    }
}
