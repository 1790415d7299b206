/*
 * Requests one page of news through the city export's payment worker, passes the current language
 * plus the region and city from SessionStore, and swallows any exception.
 */
package app.ui

import app.prefs.SessionStore
import androidx.activity.ActivityUtils
import ru.cyvezo.transport.fragment.NewsViewModel

internal class LoadNewsOnlineJob(private val viewModel: NewsViewModel, private val page: Int) {
    suspend fun loadNewsOnline() {
        try {
            viewModel.cityExport.getPaymentWorker().createNews(page, ActivityUtils.getLanguage(), SessionStore.region, SessionStore.getCity())
        } catch (e: Exception) {
            // Loading errors are ignored
        }
    }
}
