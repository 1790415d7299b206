/*
 * Wraps exactly one CardStateItem in the state field, which cannot be null.
 */
package ru.cyvezo.transport.api.models.card

data class CardStateResponseData(
    val state: CardStateItem
)
