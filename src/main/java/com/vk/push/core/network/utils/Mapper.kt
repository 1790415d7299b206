/*
 * Converts remote app records into AppInfo values, dropping the arbiter flag.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.AppInfo
import com.vk.push.core.network.data.model.AppInfoRemote

internal fun List<AppInfoRemote>.getSortedAppInfoListByArbiter(): List<AppInfo> {
    // Negating the flag puts arbiters first, since false sorts before true; the sort is stable, so
    // ties keep their input order.
    return sortedWith { app1, app2 -> compareValues(!app1.isArbiter, !app2.isArbiter) }
        .map { it.toAppInfo() }
}

internal fun AppInfoRemote.toAppInfo(): AppInfo = AppInfo(
    packageName = packageName,
    vkpnsPublicKey = pubKey,
)
