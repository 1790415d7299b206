/*
 * Wraps one operation item that must always be present.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationResponseData(
    val operation: OperationItem,
)
