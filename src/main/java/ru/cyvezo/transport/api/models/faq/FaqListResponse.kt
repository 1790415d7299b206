/*
 * Pairs a status code with an optional list of FaqListItem entries that is null by default.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqListResponse(
    val status: Int,
    val list: List<FaqListItem>? = null
)
