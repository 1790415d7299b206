/*
 * Pages news for the current language, region and city from the payment worker, using a numeric
 * key that starts at 0. Each page's next key is derived from the ids it returned.
 */
package adapters

import app.util.AppHelpers
import androidx.paging.PagingSource
import androidx.paging.PagingSource.LoadParams
import androidx.paging.PagingSource.LoadResult
import androidx.paging.PagingState
import app.prefs.SessionStore
import ru.cyvezo.transport.App
import ru.cyvezo.transport.WorkerProvider
import ru.cyvezo.transport.api.models.news.NewsInfo

class NewsPageSource(private val cityExport: WorkerProvider) : PagingSource<Int, NewsInfo>() {
    /**
     * Null makes a refresh start again from key 0.
     */
    override fun getRefreshKey(state: PagingState<Int, NewsInfo>): Int? = null

    private var lastNewsId: Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, NewsInfo> {
        val key = params.key ?: 0
        val limit = params.loadSize

        // When preload is enabled, the page is first fetched through getNewsPage. Its result is
        // dropped and its errors are ignored.
        if (App.isNewsPreloadEnabled) {
            try {
                cityExport.paymentWorker
                    .getNewsPage(
                        key, limit,
                        AppHelpers.appLanguage(),
                        SessionStore.region, SessionStore.SessionManager.city
                    )
            }
            catch (e: Exception) {}
        }

        val news = try {
            cityExport.paymentWorker
                .createNewsWithMedia(
                    key, limit,
                    AppHelpers.appLanguage(),
                    SessionStore.region, SessionStore.SessionManager.city
                )
        } catch (e: Exception) { return LoadResult.Error(e) }

        // A page shorter than limit ends paging. Otherwise the next key is the smallest id in the
        // page, so ids 120 down to 101 give 101.
        val prostNewsId = if (news.size < limit) {
            null
        } else {
            news.sortedWith(NewsIdComparator<NewsInfo>())[0].id
        }

        // prevKey is the key of the preceding load on this instance, and null on the first load.
        val prev = lastNewsId
        lastNewsId = key

        return LoadResult.Page(news, prev, prostNewsId)
    }

    interface SourceProvider {
        fun create(): NewsPageSource
    }
}
