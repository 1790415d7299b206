/*
 * Fetches regions in the app language and maps the HTTP result into an ApiResponse. Body status 0
 * carries data, other body statuses pass through without data, and HTTP failures report the HTTP
 * status code.
 */
package regions

import app.util.AppHelpers
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.info.RegionsListResponseData

class RegionsListRequestImpl(private val apiService: ApiService) : RegionsListRequest {
    override suspend fun execute() : ApiResponse<RegionsListResponseData> {
        val response = apiService.listRegions(AppHelpers.appLanguage())
        if (response.isSuccessful) {
            val body = response.body()!!
            return if (body.status == 0) {
                // Status 0 requires a non-null list; a null list throws instead of returning an
                // error result.
                val data = RegionsListResponseData(body.list!!)
                ApiResponse.result(body.status, data)
            }
            else
                ApiResponse.result(body.status)
        }
        return ApiResponse.result(response.raw().code)
    }
}
