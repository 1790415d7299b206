/*
 * Pairs an integer status with a card string that stays null unless supplied.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueResponse(
    val status: Int,
    val card: String? = null
)
