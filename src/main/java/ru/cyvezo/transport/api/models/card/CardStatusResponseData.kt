/*
 * Pairs an integer status with an optional data string that is null when omitted.
 */
package ru.cyvezo.transport.api.models.card

data class CardStatusResponseData(
    val status: Int,
    val data: String? = null
)
