/*
 * Carries a non-null list of FaqListItem entries and has no status field.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqListResponseData(
    val faqList: List<FaqListItem>
)
