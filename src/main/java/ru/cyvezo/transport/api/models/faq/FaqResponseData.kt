/*
 * Holds exactly one FaqItem as question, which cannot be null.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqResponseData(
    val question: FaqItem
)
