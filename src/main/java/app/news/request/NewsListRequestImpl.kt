/*
 * Fetches one page of news through ApiService. It takes an unsigned map request when SessionStore
 * reports no user id and an unregistered session, and a signed request otherwise. Both paths read
 * a reply the same way: status 0 with a list yields the page data, any other body status is passed
 * on, and an unsuccessful HTTP reply yields its HTTP code.
 */
package app.news.request

import signing.getSignature
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsListResponseData

class NewsListRequestImpl(@JvmField val apiService: ApiService) : NewsListRequest {

    override suspend fun execute(page: Int, pageSize: Int): ApiResponse<NewsListResponseData> {
        // Without a user id an unregistered session takes the unsigned request
        return if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            unauthorizedExecute(page, pageSize, SessionStore.SessionManager.getCity())
        } else {
            // Region, page and page size are joined as text with no separator, so region 7, page 1
            // and size 20 sign the string "7120".
            val signature: String =
                getSignature(SessionStore.region.toString() + page + pageSize)
            // CryptoUtils.cachedValue must be set before this call, because a null value throws
            // here instead of returning a result code.
            val response =
                apiService.listNews(SessionStore.region, page, pageSize, CryptoUtils.cachedValue!!, signature)
            if (response.isSuccessful) {
                val apiNewsListResponse = response.body()
                if (apiNewsListResponse!!.status == 0) {
                    // A missing list is reported as status -1
                    return try {
                        ApiResponse.result(
                            apiNewsListResponse.status,
                            NewsListResponseData(apiNewsListResponse.list!!)
                        )
                    } catch (ex: Exception) {
                        ApiResponse.result(-1)
                    }
                } else {
                    return ApiResponse.result(apiNewsListResponse.status)
                }
            }
            // Only a failed HTTP call reaches this line, so a 500 reply becomes result code 500.
            ApiResponse.result(response.code())
        }
    }

    suspend fun unauthorizedExecute(
        page: Int,
        pageSize: Int,
        city: Int
    ): ApiResponse<NewsListResponseData> {
        // The unsigned path sends the city in place of the cached value and signature.
        val response =
            apiService.listNewsForMap(SessionStore.region, page, pageSize, city)
        if (response.isSuccessful) {
            val apiNewsListResponse = response.body()
            if (apiNewsListResponse!!.status == 0) {
                return try {
                    ApiResponse.result(
                        apiNewsListResponse.status,
                        NewsListResponseData(apiNewsListResponse.list!!)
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
