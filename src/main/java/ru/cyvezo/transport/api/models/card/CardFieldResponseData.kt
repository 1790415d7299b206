/*
 * Immutable holder of two required strings, label and name, with generated equality.
 */
package ru.cyvezo.transport.api.models.card

data class CardFieldResponseData(
    val label: String,
    val name: String
)
