/*
 * Holds an email, a language and a signature, all three required strings.
 */
package ru.cyvezo.transport.api.models.session

data class SignupRequestBody(
    val email: String,
    val language: String,
    val signature: String,
)
