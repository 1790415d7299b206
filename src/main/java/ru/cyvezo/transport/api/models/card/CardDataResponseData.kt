/*
 * Has the same two non-null string fields, data and updated, as CardData.
 */
package ru.cyvezo.transport.api.models.card

data class CardDataResponseData(
    val data: String,
    val updated: String
)
