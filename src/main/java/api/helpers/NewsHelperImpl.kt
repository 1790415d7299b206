/*
 * Fetches news through three separate requests, with the same guard around each. Every method runs
 * the steps in the same order: session check, request, an optional login, and then a second
 * request. The second request's response is returned as-is, so another status 6 goes straight back
 * to the caller with no further login.
 */
package api.helpers

import app.news.request.NewsListRequest
import app.news.request.NewsPinnedListRequest
import app.news.request.NewsRequest
import app.prefs.SessionStore
import ru.cyvezo.transport.api.models.ApiResponse
import ru.cyvezo.transport.api.models.news.NewsListResponseData
import ru.cyvezo.transport.api.models.news.NewsPinnedListResponseData
import ru.cyvezo.transport.api.models.news.NewsResponseData

/**
 * Each news call checks the session, sends its request, and on status 6 for a known user logs in
 * and repeats the request once.
 */
class NewsHelperImpl(
    private val sessionHelper: SessionHelper,
    private val newsListRequest: NewsListRequest,
    private val newsPinnedListRequest: NewsPinnedListRequest,
    private val newsRequest: NewsRequest
) : NewsHelper {

    override suspend fun getPinnedNewsList(): ApiResponse<NewsPinnedListResponseData> {
        val sessionResponse = sessionHelper
            .ensureSession(false)

        // A non-zero session status ends the call early. Only that status is carried into the
        // returned response, and the pinned request is not sent.
        if (sessionResponse.status != 0) {
            return ApiResponse.result(sessionResponse.status)
        }

        val response = newsPinnedListRequest.execute()

        // Status 6 for a logged-in user: log in again and retry
        if (SessionStore.SessionManager.hasUserId() && response.status == 6) {
            val loginResponse = sessionHelper.login()

            // When the login fails, its status is returned in place of the original status 6.
            if (loginResponse.status != 0) {
                return ApiResponse.result(loginResponse.status)
            }
            // Repeats the request once after the fresh login.
            return newsPinnedListRequest.execute()
        }
        return response
    }

    override suspend fun getNews(newsId: Int): ApiResponse<NewsResponseData> {
        val sessionResponse = sessionHelper
            .ensureSession(false)

        if (sessionResponse.status != 0) {
            return ApiResponse.result(sessionResponse.status)
        }

        val response = newsRequest.execute(newsId)

        if (SessionStore.SessionManager.hasUserId() && response.status == 6) {
            val loginResponse = sessionHelper.login()

            if (loginResponse.status != 0) {
                return ApiResponse.result(loginResponse.status)
            }
            return newsRequest.execute(newsId)
        }
        // Also reached when status 6 comes back with no stored user id; in that case no login is
        // tried.
        return response
    }

    override suspend fun getNewsList(
        page: Int,
        pageSize: Int
    ): ApiResponse<NewsListResponseData> {
        val sessionResponse = sessionHelper
            .ensureSession(false)

        if (sessionResponse.status != 0) {
            return ApiResponse.result(sessionResponse.status)
        }

        // page and pageSize are passed to the request unchanged, with no range check here. The
        // same pair is sent again on the repeated request after login.
        val response = newsListRequest.execute(page, pageSize)

        if (SessionStore.SessionManager.hasUserId() && response.status == 6) {
            val loginResponse = sessionHelper.login()

            if (loginResponse.status != 0) {
                return ApiResponse.result(loginResponse.status)
            }
            return newsListRequest.execute(page, pageSize)
        }
        return response
    }

}
