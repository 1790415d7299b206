/*
 * Holds a feedback id that cannot be null.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackResponseData(val id: String)
