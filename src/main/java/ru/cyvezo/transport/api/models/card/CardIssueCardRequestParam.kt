/*
 * Carries a required version string, with number and profile defaulting to null when omitted.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueCardRequestParam(
    val version: String,
    val number: String? = null,
    val profile: Int? = null
)
