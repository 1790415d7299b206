/*
 * Response pairing an integer status with an optional string value that defaults to null.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileFieldResponse (
    val status: Int,
    val value: String? = null
)
