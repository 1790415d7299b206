/*
 * Response carrying an integer status and an optional string list that defaults to null.
 */
package ru.cyvezo.transport.api.models.app

data class AppsListResponse(
    val status: Int,
    val list: String? = null
)
