/*
 * Remote app record: package name, public key, and an arbiter flag that defaults to false.
 */
package com.vk.push.core.network.data.model

internal class AppInfoRemote(val packageName: String, val pubKey: String, val isArbiter: Boolean = false)
