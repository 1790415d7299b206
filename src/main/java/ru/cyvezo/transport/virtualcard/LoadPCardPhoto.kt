/*
 * Returns null on every path: on either branch of the NFC mode flag, and when any Exception is
 * caught.
 */
package ru.cyvezo.transport.virtualcard

import app.prefs.FeatureFlags

internal suspend fun loadPCardPhoto(
    vid: String,
    self: VirtualCipurseCardWorkerImpl
): String? {
    return try {
        if (FeatureFlags.hasNfcMode2()) {
            null
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
