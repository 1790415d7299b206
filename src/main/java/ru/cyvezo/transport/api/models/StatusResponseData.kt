/*
 * Same single integer status field as StatusResponse, as a separate type.
 */
package ru.cyvezo.transport.api.models

data class StatusResponseData(
    val status: Int
)
