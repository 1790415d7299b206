package app.ui

import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

suspend fun updateEmailNewsNotifications(
    target: NotificationsFragmentViewModel,
    enabled: Boolean
) {
    try {
        // Any failure in reaching the server is ignored, leaving the
        // previous state unchanged.
        val cardReader = target.cityExport.getSessionWorker()
        // enabled is sent as 1, disabled as 0.
        cardReader.setProfileEmailNews(if (enabled) 1 else 0)
    } catch (ignored: Exception) {
        // Swallow
    }
}
