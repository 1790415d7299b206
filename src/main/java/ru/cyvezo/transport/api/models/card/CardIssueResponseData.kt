/*
 * Holds a required nonce, with id and url both defaulting to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueResponseData(
    val nonce: String,
    val id: String? = null,
    val url: String? = null
)
