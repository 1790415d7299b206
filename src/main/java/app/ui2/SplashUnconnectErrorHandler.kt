package app.ui2

/**
 * Показывает оффлайн-режим при отсутствии соединения с сервером.
 */
class SplashUnconnectErrorHandler(private val fragment: SplashFragment) {
    fun handle() {
        // The offline type must be set before offlineMode() runs, which reads it.
        fragment.offlineType = SplashFragment.OFFLINE_TYPE_SERVER
        fragment.offlineMode()
    }
}
