/*
 * Holds a required card string and a payment string that defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardIssueRequestBody(
    val card: String,
    val payment: String? = null
)
