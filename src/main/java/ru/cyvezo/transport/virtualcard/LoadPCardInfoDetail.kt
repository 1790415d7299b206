/*
 * Queries the NFC mode flag, then returns null whatever vid or worker is passed.
 */
package ru.cyvezo.transport.virtualcard

import app.prefs.FeatureFlags

internal suspend fun loadPCardInfoDetail(
    vid: String,
    self: VirtualCipurseCardWorkerImpl
): PCardInfoDetail? {
    FeatureFlags.hasNfcMode2()
    return null
}
