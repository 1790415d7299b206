/*
 * Pairs a status code with one optional FaqItem that is null by default.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqResponse(
    val status: Int,
    val question: FaqItem? = null
)
