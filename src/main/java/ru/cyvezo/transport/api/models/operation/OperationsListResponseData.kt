/*
 * Wraps a non-null list of operation items.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationsListResponseData(
    val operations: List<OperationItem>,
)
