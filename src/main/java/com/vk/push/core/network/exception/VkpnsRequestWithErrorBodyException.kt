/*
 * Wraps a parsed error body, prefixing its text and keeping its own code.
 */
package com.vk.push.core.network.exception

internal class VkpnsRequestWithErrorBodyException(error: String, val code: Int) : Exception("Request ended with: $error")
