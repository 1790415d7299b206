/*
 * Default and updated strings are required; artwork and preview default to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardColorResponseData(
    val default: String,
    val artwork: String? = null,
    val preview: String? = null,
    val updated: String
)
