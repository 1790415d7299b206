/*
 * Pairs a required integer type with a required integer series.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseOperationItem(
    val type: Int,
    val series: Int
)
