/*
 * Holds the state of a notification settings screen and hands the user's email choices to helper
 * coroutines that receive this ViewModel. Each one is launched in viewModelScope, so it is
 * cancelled when the ViewModel is cleared.
 */
package ru.cyvezo.transport.fragment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ui.EmailNotificationsCoroutine
import app.ui.updateEmailNewsNotifications
import kotlinx.coroutines.launch
import app.prefs.FeatureFlags
import ru.cyvezo.transport.WorkerProvider

class NotificationsFragmentViewModel(val cityExport: WorkerProvider) : ViewModel() {
    val notificationsEnabled = MutableLiveData(false)
    val loading = MutableLiveData(false)

    /**
     * Callers turn loading on themselves. Only requestEmailNotifications turns it off when its
     * coroutine finishes; requestNewsEmail never does.
     */
    fun showLoading(show: Boolean) {
        loading.value = show
    }

    /** Sends the news-by-email choice to the server. */
    fun requestNewsEmail(enabled: Boolean) {
        viewModelScope.launch { updateEmailNewsNotifications(this@NotificationsFragmentViewModel, enabled) }
    }

    /** Sends the notifications-by-email choice to the server, then ends the loading state. */
    fun requestEmailNotifications(allowed: Boolean) {
        viewModelScope.launch {
            EmailNotificationsCoroutine(this@NotificationsFragmentViewModel, allowed).run()
            loading.value = false
        }
    }

    init {
        // The initial switch state comes from FeatureFlags.isNewsEnabled at construction time.
        notificationsEnabled.value = FeatureFlags.isNewsEnabled()
    }
}
