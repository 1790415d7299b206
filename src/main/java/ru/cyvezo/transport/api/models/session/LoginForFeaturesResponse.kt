/*
 * Login result where only status is required; token, key, notification and features default to
 * null.
 */
package ru.cyvezo.transport.api.models.session

import ru.cyvezo.transport.api.models.app.AppFeatures

data class LoginForFeaturesResponse(
    val status: Int,
    val token: String? = null,
    val key: String? = null,
    val notification: String? = null,
    val features: AppFeatures? = null
)
