/*
 * Declares suspend calls for news: the pinned list, one item by id, and one page of the list, each
 * returning its data inside ApiResponse.
 */
package api.helpers

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsListResponseData
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponseData
import ru.cyvezo.transport.api.models.news.NewsResponseData

interface NewsHelper {

    suspend fun getPinnedNewsList(): ApiResponse<NewsPinnedListResponseData>
    suspend fun getNews(newsId: Int): ApiResponse<NewsResponseData>
    suspend fun getNewsList(page: Int, pageSize: Int): ApiResponse<NewsListResponseData>

}
