/*
 * Wraps exactly one required CardKey, so its equality inherits CardKey's array-reference
 * comparison.
 */
package ru.cyvezo.transport.api.models.card

data class CardKeysResponseData(
    val cardKey: CardKey
)
