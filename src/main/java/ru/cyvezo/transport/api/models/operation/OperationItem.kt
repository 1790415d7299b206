/*
 * Describes one operation as plain typed fields.
 */
package ru.cyvezo.transport.api.models.operation

data class OperationItem(
    val id: Int,
    val format: Int,
    val number: String,
    val sector: Int,
    val mode: Int,
    val type: Int,
    val series: Int,
    val amount: Int,
    val description: String,
    val created: String,
    val timeout: Int?,
    val status: Int,
)
