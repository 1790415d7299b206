package app.ui

import app.prefs.SessionStore
import app.util.ActivityUtils
import ru.cyvezo.transport.fragment.NewsViewModel

internal class LoadNewsOnlineJob(private val viewModel: NewsViewModel, private val page: Int) {
    suspend fun loadNewsOnline() {
        // Every exception is swallowed, so callers never learn whether the page loaded.
        try {
            viewModel.cityExport.getNewsApi().createNews(page, ActivityUtils.getLanguage(), SessionStore.region, SessionStore.getRegence())
        } catch (e: Exception) {
            // Loading errors are ignored
        }
    }
}
