/*
 * Pairs an integer status with a keys string that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeysResponse(
    val status: Int,
    val keys: String? = null
)
