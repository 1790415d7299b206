/*
 * Carries the status message and the HTTP status code of an unsuccessful response.
 */
package com.vk.push.core.network.exception

internal class VkpnsRequestException(override val message: String, val httpStatusCode: Int) : Exception(message)
