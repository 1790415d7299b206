/*
 * Pairs an integer status with an optional id that stays null unless one is supplied.
 */
package ru.cyvezo.transport.api.models.session

data class SignupConfirmResponse(
    val status: Int,
    val id: Int? = null,
)
