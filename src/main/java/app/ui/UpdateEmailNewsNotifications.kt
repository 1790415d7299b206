package app.ui

import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

suspend fun updateEmailNewsNotifications(
    target: NotificationsFragmentViewModel,
    enabled: Boolean
) {
    try {
        // Any failure in reaching the reader or selecting the sector is ignored, leaving the
        // previous state unchanged.
        val cardReader = target.cityExport.getSessionWorker()
        // enabled selects sector 1, disabled selects 0.
        cardReader.selectSector(if (enabled) 1 else 0)
    } catch (ignored: Exception) {
        // Swallow
    }
}
