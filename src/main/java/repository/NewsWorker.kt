/*
 * Declares suspending news operations covering news by id, read tracking per company, list and
 * page retrieval, and an unread check scoped by region, city and language.
 */
package repository

import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.api.models.news.NewsInfo

interface NewsWorker {

	suspend fun createNews(newsId: Int, language: String, region: Int, city: Int): News?

	suspend fun updateNews(newsId: Int, language: String, region: Int, city: Int): News?

  suspend fun createNewsWithMedia(idNews: Int, limit: Int, language: String, region: Int, city: Int): List<NewsInfo>

	suspend fun deleteNews(newsId: Int)

	suspend fun markNewsRead(companyId: Int, newsId: Int, dateTimeRead: String)

	suspend fun getNewsList(companyId: Int, archived: Int, newsIds: String): List<NewsInfo>

	/**
	 * Has no declared return value, unlike the list methods above.
	 */
	suspend fun getNewsPage(pageOffset: Int, pageSeed: Int, newsSeed: String,
													newsOffset: Int, newsLimit: Int)

	suspend fun unreadNewsAvailable(region: Int, city: Int, language: String): Boolean

}
