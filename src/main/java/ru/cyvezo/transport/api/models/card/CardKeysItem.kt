/*
 * Same fields as CardKey, but the key is a string rather than a byte array.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeysItem(
    val key: String,
    val sector: Int? = null
)
