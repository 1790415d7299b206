/*
 * Loads a single news item by id through ApiService. It chooses an unsigned language-based request
 * when the session has no user id and is unregistered, and a signed request otherwise. Both paths
 * map the reply the same way: status 0 with a news item yields the data, any other body status is
 * passed through, and an unsuccessful HTTP call yields its HTTP code.
 */
package app.news.request

import signing.getSignature
import app.util.AppHelpers
import app.prefs.CryptoUtils
import app.prefs.SessionStore
import ru.cyvezo.transport.api.helpers.ApiService
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsResponseData

class NewsRequestImpl(@JvmField val apiService: ApiService) : NewsRequest {

    override suspend fun execute(newsId: Int): ApiResponse<NewsResponseData> {
        // Without a user id an unregistered session takes the unsigned request
        return if (!SessionStore.SessionManager.hasUserId() && SessionStore.SessionManager.isUnregistered(false)) {
            // The unsigned path takes the value from AppHelpers.appLanguage() as its token instead of the city.
            unauthorizedExecute(newsId, AppHelpers.appLanguage())
        } else {
            // Region and id are joined as text, so region 7 and news id 42 sign the string "742".
            val signature: String =
                getSignature(SessionStore.region.toString() + newsId)
            // A null CryptoUtils.cachedValue makes the null assertion throw rather than yield a
            // result code.
            val response =
                apiService.getNews(SessionStore.region, newsId, CryptoUtils.cachedValue!!, signature)
            if (response.isSuccessful) {
                val apiNewsResponse = response.body()
                if (apiNewsResponse!!.status == 0) {
                    // A missing news item is reported as status -1
                    return try {
                        ApiResponse.result(
                            apiNewsResponse.status,
                            NewsResponseData(apiNewsResponse.news!!)
                        )
                    } catch (ex: Exception) {
                        ApiResponse.result(-1)
                    }
                } else {
                    return ApiResponse.result(apiNewsResponse.status)
                }
            }
            // Only a failed HTTP call reaches this line, so a 503 reply becomes result code 503.
            ApiResponse.result(response.code())
        }
    }

    /**
     * Unsigned variant; the token is passed through to the request as it is.
     */
    suspend fun unauthorizedExecute(
        newsId: Int,
        token: String
    ): ApiResponse<NewsResponseData> {
        // The token replaces both the cached value and the signature that the signed request
        // sends.
        val response =
            apiService.getNewsForLanguage(SessionStore.region, newsId, token)
        if (response.isSuccessful) {
            val apiNewsResponse = response.body()
            if (apiNewsResponse!!.status == 0) {
                return try {
                    ApiResponse.result(
                        apiNewsResponse.status,
                        NewsResponseData(apiNewsResponse.news!!)
                    )
                } catch (ex: Exception) {
                    ApiResponse.result(-1)
                }
            } else {
                return ApiResponse.result(apiNewsResponse.status)
            }
        }
        return ApiResponse.result(response.code())
    }
}
