/*
 * Holds a required data string together with a required updated string.
 */
package ru.cyvezo.transport.api.models.card

data class CardData(
    val data: String,
    val updated: String
)
