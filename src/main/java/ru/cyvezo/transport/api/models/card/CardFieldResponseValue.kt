/*
 * Holds two required strings, data and nonce, which must both be non-null at construction.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponseValue(
    val data: String,
    val nonce: String
)
