/*
 * Wraps a single required integer id, with equality and copy generated by the data class.
 */
package ru.cyvezo.transport.api.models.session

data class SignupConfirmResponseData(
    val id: Int,
)
