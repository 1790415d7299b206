/*
 * Holds key bytes and an optional sector; generated equals compares the array by reference, not by
 * contents.
 */
package ru.cyvezo.transport.api.models.card

data class CardKey(
    val key: ByteArray,
    val sector: Int? = null
)
