/*
 * Pairs an integer sector with a required, non-null name string.
 */
package ru.cyvezo.transport.api.models.card

data class CardSectorItem(
    val sector: Int,
    val name: String
)
