/*
 * Describes a list entry by id and updated text only; map is nullable and defaults to 0.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqListItem(
    val id: Int,
    val updated: String,
    val map: Int? = 0
)
