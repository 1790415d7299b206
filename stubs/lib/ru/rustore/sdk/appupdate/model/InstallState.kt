// Stand-in for the RuStore app-update SDK's ru.rustore.sdk.appupdate.model.InstallState, which
// Maven does not serve here: an update's install progress, read from a broadcast's extras.
package ru.rustore.sdk.appupdate.model

import android.os.Bundle

data class InstallState(
    val installStatus: Int,
    val bytesDownloaded: Long,
    val totalBytesToDownload: Long,
    val installErrorCode: Int,
) {
    companion object {
        private const val KEY_STATUS = "installStatus"

        /** The state the extras carry, or null when they carry none. */
        fun of(extras: Bundle): InstallState? {
            if (!extras.containsKey(KEY_STATUS)) return null
            return InstallState(
                extras.getInt(KEY_STATUS),
                extras.getLong("bytesDownloaded"),
                extras.getLong("totalBytesToDownload"),
                extras.getInt("installErrorCode"),
            )
        }
    }
}
