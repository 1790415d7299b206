/*
 * Holds an integer status and an optional operation string, null by default.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseResponse(
    val status: Int,
    val operation: String? = null
)
