/*
 * Generic field value pairing nullable data of type T with an optional nonce string.
 */
package ru.cyvezo.transport.api.models.profile

data class ProfileFieldValue<T> (
    val data: T?,
    val nonce: String? = null
)
