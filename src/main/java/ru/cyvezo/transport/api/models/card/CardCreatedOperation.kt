/*
 * Holds an integer operation id with a URL string that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardCreatedOperation(
    val id: Int,
    val url: String? = null
)
