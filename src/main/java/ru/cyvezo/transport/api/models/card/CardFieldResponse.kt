/*
 * An integer status comes with a single value string that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponse(
    val status: Int,
    val value: String? = null
)
