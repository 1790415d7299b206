/*
 * Pairs an integer status with an optional list of subject strings that defaults to null.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackSubjectsListResponse(
    val status: Int,
    val list: List<String>? = null,
)
