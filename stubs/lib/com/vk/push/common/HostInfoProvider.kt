// Stand-in for the VK push SDK's com.vk.push.common.HostInfoProvider, which Maven does not serve
// here: the address parts the SDK's network code builds its URLs from.
package com.vk.push.common

interface HostInfoProvider {
    val scheme: String
    val host: String

    /** Null means the scheme's default port. */
    val port: Int?
}
