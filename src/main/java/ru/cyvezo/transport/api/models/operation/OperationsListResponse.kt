/*
 * Holds a status code and an optional list of strings that is null by default.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationsListResponse(
    val status: Int,
    val list: List<String>? = null,
)
