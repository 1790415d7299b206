/*
 * Request body naming an app by a string id; profile may be null.
 */
package ru.cyvezo.transport.api.models.app

data class AppRemoveRequestBody(
    val id: String,
    val profile: Int?
)
