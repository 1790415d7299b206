/*
 * Holds only an integer status, for bodies without a payload.
 */
package ru.cyvezo.transport.api.models

data class StatusResponse(
    val status: Int
)
