/*
 * Carries a whole feedback message as a single String body.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackRequestBody(val message: String)
