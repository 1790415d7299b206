/*
 * Holds two required integers, type and amount, plus two nullable strings that default to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssuePaymentItem(
    val type: Int,
    val amount: Int,
    val campaign: String? = null,
    val referrer: String? = null
)
