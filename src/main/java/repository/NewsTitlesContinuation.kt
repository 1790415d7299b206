package repository

import app.prefs.DateUtils
import ru.cyvezo.transport.api.models.news.NewsInfo
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reads one page of stored, not pinned news titles for a language, city and region, newest first;
 * placeholder rows without a title are left out.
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
        repository.newsDao.getNewsTitles(city, region, language, count, offset)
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
