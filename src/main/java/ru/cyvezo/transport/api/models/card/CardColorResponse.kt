/*
 * An integer status comes with color data that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardColorResponse(
    val status: Int,
    val color: CardColorResponseData? = null
)
