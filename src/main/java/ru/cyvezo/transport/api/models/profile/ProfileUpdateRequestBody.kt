/*
 * Request body carrying a single required string value for a profile update.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileUpdateRequestBody (
    val value: String
)
