/*
 * An integer status comes with data and updated strings, both defaulting to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardDataResponse(
    val status: Int,
    val data: String? = null,
    val updated: String? = null
)
