/*
 * Returns an integer status along with an id that may be null.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackResponse(
    val status: Int,
    val id: String? = null,
)
