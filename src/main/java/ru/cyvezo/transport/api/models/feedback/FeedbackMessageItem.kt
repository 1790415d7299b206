/*
 * Describes one feedback message: text is required, while email, number, subject and photo default
 * to null.
 */
package ru.cyvezo.transport.api.models.feedback

data class FeedbackMessageItem(
    val text: String,
    val email: String? = null,
    val number: String? = null,
    val subject: String? = null,
    val photo: String? = null,
)
