/*
 * Carries a question's title, answer and updated text without an id; map is nullable and defaults
 * to 0.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqItem(
    val title: String,
    val answer: String,
    val updated: String,
    val map: Int? = 0
)
