/*
 * Holds a status code and the operation as a string, which is null by default.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationResponse(
    val status: Int,
    val operation: String? = null,
)
