/*
 * Error payload fields: a numeric code, a message and a status text.
 */
package com.vk.push.core.network.model

data class ResponseError(val code: Int, val message: String, val status: String)
