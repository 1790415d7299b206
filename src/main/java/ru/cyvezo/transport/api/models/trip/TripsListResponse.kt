/*
 * Pairs an integer status with a list of strings that defaults to null.
 */
package ru.cyvezo.transport.api.models.trip

data class TripsListResponse(
    val status: Int,
    val list: List<String>? = null,
)
