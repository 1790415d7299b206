/*
 * Wraps a single card string, which is required and cannot be null.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusRequestBody(
    val card: String
)
