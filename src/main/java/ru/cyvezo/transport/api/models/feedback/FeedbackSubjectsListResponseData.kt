/*
 * Holds the feedback subjects as a non-null list of strings.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackSubjectsListResponseData(val subjects: List<String>)
