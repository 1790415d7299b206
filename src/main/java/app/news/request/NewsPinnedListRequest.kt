/*
 * Contract for fetching the pinned news list as a suspending call that returns an ApiResponse.
 */
package app.news.request

import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponseData

interface NewsPinnedListRequest {

    suspend fun execute(): ApiResponse<NewsPinnedListResponseData>

}
