/*
 * Pairs an integer status with an optional card string that is null when omitted.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusResponse(
    val status: Int,
    val card: String? = null
)
