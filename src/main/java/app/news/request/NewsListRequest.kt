/*
 * Contract for fetching one page of news, wrapped in an ApiResponse, as a suspending call.
 */
package app.news.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsListResponseData

interface NewsListRequest {

    suspend fun execute(page: Int, pageSize: Int): ApiResponse<NewsListResponseData>

}
