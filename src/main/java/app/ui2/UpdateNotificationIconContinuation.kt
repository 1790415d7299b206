package app.ui2

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import app.ui.LoadNewsOnlineJob
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import kotlinx.coroutines.launch

/**
 * Refreshes the news counter on every open fragment and, when news is enabled, loads the news with
 * id newsCount into the cache.
 */
class UpdateNotificationIconContinuation(
    private val activity: NewMainActivity,
    private val newsCount: Int
) {
    suspend operator fun invoke() {
        // This launch does not wait, so invoke returns before any fragment is refreshed and the
        // news load below may run first.
        activity.lifecycleScope.launch {
            try {
                // TransportCardFragment
                activity.transportCardFragment?.let { transportCardFragment ->
                    try {
                        // The nested fragments share one try, so a failure in attachFragment skips
                        // cardNumberFragment.
                        transportCardFragment.attachFragment?.refreshNewsCounter()
                        transportCardFragment.cardNumberFragment?.refreshNewsCounter()
                    } catch (e: Exception) {
                    }
                }

                activity.profileFragment?.let { profileFragment ->
                    try {
                        profileFragment.settingsFragment?.refreshNewsCounter()
                    } catch (e: Exception) {
                    }
                }

                // Прямые вызовы для фрагментов с null-проверками
                activity.operationsHistoryFragment?.refreshNewsCounter()
                activity.newsListFragment?.refreshNewsCounter()
                activity.faqFragment?.refreshNewsCounter()
                activity.aboutFragment?.refreshNewsCounter()
                activity.supportFragment?.refreshNewsCounter()
                activity.servicesFragment?.refreshNewsCounter()
                activity.homeFragment?.refreshNewsCounter()

            } catch (e: Exception) {
            }
        }

        if (App.isNewsEnabled) {
            val newsViewModel = activity.newsViewModel
            // Runs in the news view model's scope, so loading the news is independent of the
            // activity's lifecycle scope.
            newsViewModel.viewModelScope.launch {
                LoadNewsOnlineJob(newsViewModel, newsCount).loadNewsOnline()
            }
        }
    }
}
