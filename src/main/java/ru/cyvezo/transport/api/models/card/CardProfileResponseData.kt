/*
 * Describes a profile with required id and period, and nullable name, price and color.
 */
package ru.cyvezo.transport.api.models.card

data class CardProfileResponseData(
    val id: Int,
    val name: String?,
    val period: Int,
    val price: Int? = null,
    val color: CardProfileColor? = null
)
