// Stand-in for the VK push SDK's com.vk.push.common.AppInfo, which Maven does not serve here:
// a push-capable app known to the server, by package name and its public key.
package com.vk.push.common

data class AppInfo(val packageName: String, val vkpnsPublicKey: String)
