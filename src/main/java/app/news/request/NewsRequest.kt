/*
 * Contract for fetching a single news item by id, wrapped in an ApiResponse.
 */
package app.news.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsResponseData

interface NewsRequest {

    suspend fun execute(newsId: Int): ApiResponse<NewsResponseData>

}
