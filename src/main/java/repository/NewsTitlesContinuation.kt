package repository

import app.prefs.DateUtils
import ru.cyvezo.transport.api.models.news.NewsInfo
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reads one page of stored news titles for a language, city and region, newest first: the first page
 * (offset 0), else the titles older than the news id [offset]; placeholder rows without a title are left out.
 */
class NewsTitlesContinuation(
    private val offset: Int,
    private val count: Int,
    private val city: Int,
    private val region: Int,
    private val language: String,
    private val repository: NewsWorkerImpl
) {
    suspend operator fun invoke(): List<NewsInfo> =
        (if (offset == 0) repository.newsDao.getNewsTitles(count, language, city, region)
        else repository.newsDao.getNewsTitles(offset, count, language, city, region))
            .distinctBy { it.id }
            .filter { it.title.isNotEmpty() }
            .map {
                NewsInfo(
                    it.id,
                    it.title,
                    SimpleDateFormat(DateUtils.DatePatterns.SERVER_FULL).format(Date(it.created)),
                    it.pinned,
                    it.read,
                    it.category
                )
            }
}
