/*
 * Operation result whose status and id are nullable but must still be passed; operationType
 * defaults to null.
 */
package ru.cyvezo.transport.api.models.card

data class SectorOperationInfo(
    val operationStatus: Int?,
    val operationId: Int?,
    val operationType: Int? = null
)
