package repository

import ru.cyvezo.transport.api.models.news.NewsInfo

/**
 * Contracts for news operations; implementations decide the meaning of status, format and
 * targeting codes.
 */
interface NewsWorker {

	suspend fun createNews(companyId: Int, text: String, status: Int, format: Int)

	suspend fun updateNews(newsId: Int, text: String, status: Int, targeting: Int)

  suspend fun createNewsWithMedia(companyId: Int, status: Int, text: String, targeting: Int, reupload: Int)

	suspend fun deleteNews(newsId: Int)

	suspend fun markNewsRead(companyId: Int, newsId: Int, dateTimeRead: String)

	/**
	 * newsIds is passed as a single string rather than a list.
	 */
	suspend fun getNewsList(companyId: Int, archived: Int, newsIds: String): List<NewsInfo>

	suspend fun getNewsPage(pageOffset: Int, pageSeed: Int, newsSeed: String,
													newsOffset: Int, newsLimit: Int)

	suspend fun isNewsLiked(newsId: Int, likesOffset: Int, likesLimit: String): Boolean

}
