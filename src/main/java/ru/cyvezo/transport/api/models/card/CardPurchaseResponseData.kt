/*
 * Wraps a single required CardCreatedOperation; the field is not nullable and has no default.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseResponseData(
    val createdOperation: CardCreatedOperation
)
