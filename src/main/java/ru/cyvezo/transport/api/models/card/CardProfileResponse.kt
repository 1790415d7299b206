/*
 * Holds an integer status and an optional profile string, null by default.
 */
package ru.cyvezo.transport.api.models.card

data class CardProfileResponse(
    val status: Int,
    val profile: String? = null
)
