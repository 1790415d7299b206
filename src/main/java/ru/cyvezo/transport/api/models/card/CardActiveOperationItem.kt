/*
 * Holds an integer operation id with a timeout that may be null.
 */
package ru.cyvezo.transport.api.models.card

data class CardActiveOperationItem(
    val id: Int,
    val timeout: Int?
)
