/*
 * Fetches the pinned news list through ApiService. It uses an unsigned map request for a session
 * that has no user id and that SessionStore reports as unregistered, and a signed request
 * otherwise. A status 0 body with a list yields the data, any other body status is returned as it
 * is, and a failed HTTP call returns its HTTP code.
 */
package app.news.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponseData

class NewsPinnedListRequestImpl(@JvmField val apiService: ApiService) : NewsPinnedListRequest {

    override suspend fun execute(): ApiResponse<NewsPinnedListResponseData> {
        // Without a user id an unregistered session takes the unsigned request
        return if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            unauthorizedExecute(SessionStore.SessionManager.getCity())
        } else {
            // Only the region is signed, so region 7 signs the string "7".
            val signature: String =
                getSignature(SessionStore.region.toString())
            // CryptoUtils.cachedValue must be set before this call, or the null assertion throws.
            val response =
                apiService.listPinnedNews(SessionStore.region, CryptoUtils.cachedValue!!, signature)
            if (response.isSuccessful) {
                val apiNewsListResponse = response.body()
                if (apiNewsListResponse!!.status == 0) {
                    // A missing list is reported as status -1
                    return try {
                        ApiResponse.result(
                            apiNewsListResponse.status,
                            NewsPinnedListResponseData(apiNewsListResponse.list!!)
                        )
                    } catch (ex: Exception) {
                        ApiResponse.result(-1)
                    }
                } else {
                    return ApiResponse.result(apiNewsListResponse.status)
                }
            }
            // Only a failed HTTP call reaches this line, and its status code, such as 404, becomes
            // the result.
            ApiResponse.result(response.code())
        }
    }

    suspend fun unauthorizedExecute(city: Int): ApiResponse<NewsPinnedListResponseData> {
        // The city from the session replaces the cached value and signature here.
        val response =
            apiService.listPinnedNewsForMap(SessionStore.region, city)
        if (response.isSuccessful) {
            val apiNewsListResponse = response.body()
            if (apiNewsListResponse!!.status == 0) {
                return try {
                    ApiResponse.result(
                        apiNewsListResponse.status,
                        NewsPinnedListResponseData(apiNewsListResponse.list!!)
                    )
                } catch (ex: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                return ApiResponse.result(apiNewsListResponse.status)
            }
        }
        return ApiResponse.result(response.code())
    }
}
