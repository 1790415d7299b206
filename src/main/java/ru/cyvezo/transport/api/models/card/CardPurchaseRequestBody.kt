/*
 * Groups three required strings, card, operation and payment, into one request body.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseRequestBody(
    val card: String,
    val operation: String,
    val payment: String
)
