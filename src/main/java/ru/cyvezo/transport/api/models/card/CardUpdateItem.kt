/*
 * Updated card entry whose image is kept as raw bytes and may be null.
 */
package ru.cyvezo.transport.api.models.card

data class CardUpdateItem(
    val type: Int,
    val number: String,
    val id: Int? = null,
    val image: ByteArray? = null
)
