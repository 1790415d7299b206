/*
 * Loads one news item by newsId into the news LiveData, keeping isLoading true while it runs. The
 * payment worker's updateNews is asked first, createNews is the fallback, and deleteNews is called
 * for the same id once the item is published. Errors clear isLoading and go to error only while
 * the coroutine is still active.
 */
package app.ui

import app.util.AppHelpers
import app.util.ViewModelHelpers
import app.prefs.SessionStore
import kotlinx.coroutines.isActive
import ru.cyvezo.transport.api.models.news.News
import ru.cyvezo.transport.fragment.NewsFragmentViewModel
import kotlin.coroutines.coroutineContext

class NewsInfoCoroutine(
    val viewModel: NewsFragmentViewModel,
    val newsId: Int
) {
    suspend operator fun invoke() {
        try {
            viewModel.isLoading.setValue(true)
            val apiFactory = viewModel.cityExport.getPaymentWorker()
            val region = SessionStore.region
            val city = SessionStore.getCity()
            // pattern: try updateNews first, fallback to createNews
            var newsItem: News? = apiFactory.updateNews(newsId, AppHelpers.appLanguage(), region, city)
            // An item with an empty title is treated the same as a null one.
            if (newsItem == null || newsItem.title.isEmpty()) {
                // A null result throws at !!, and the catch below turns that into a posted error.
                newsItem = viewModel.cityExport.getPaymentWorker().createNews(
                    newsId, AppHelpers.appLanguage(), SessionStore.region, SessionStore.getCity()
                )!!
            }
            viewModel.news.setValue(newsItem)
            viewModel.cityExport.getPaymentWorker().deleteNews(newsId)
            viewModel.isLoading.setValue(false)
        } catch (error: Exception) {
            // On failure loading is reset to false, like the other coroutines in this package.
            if (coroutineContext.isActive) {
                viewModel.isLoading.setValue(false)
                ViewModelHelpers.postError(error, true, viewModel.error)
            }
        }
    }
}
