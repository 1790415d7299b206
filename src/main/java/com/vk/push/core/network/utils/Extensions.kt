/*
 * Starts a URL builder from the host info's scheme and host, and sets a port only when one is
 * given.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.HostInfoProvider
import okhttp3.HttpUrl

internal fun HostInfoProvider.getHostInfoHttpBuilder(): HttpUrl.Builder {
    val builder = HttpUrl.Builder()
    builder.scheme(scheme)
    builder.host(host)
    val port = port
    if (port != null) {
        builder.port(port)
    }
    return builder
}
