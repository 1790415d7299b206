/*
 * Pairs a required id with an optional url that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueOperation(
    val id: String,
    val url: String? = null
)
