/*
 * Pairs a card state's number with its text description; both strings are required.
 */
package ru.cyvezo.transport.api.models.card

data class CardStateItem(
    val number: String,
    val description: String
)
