package app.ui

import app.util.AppHelpers
import app.prefs.SessionStore
import ru.cyvezo.transport.fragment.NewsIconsViewModel

/**
 * Shows the news icon badge when the stored news of the current region, city and language hold an
 * unread item.
 */
class CheckUnreadNewsCoroutine(private val viewModel: NewsIconsViewModel) {

    suspend fun run() {
        try {
            viewModel.isVisible.value = viewModel.cityExport.paymentWorker
                .unreadNewsAvailable(SessionStore.region, SessionStore.city, AppHelpers.appLanguage())
        } catch (e: Exception) {
            // The badge keeps its last state when the check fails.
        }
    }
}
