/*
 * Sync reply holding an integer status and an optional update string, which is null when omitted.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncResponse(
    val status: Int,
    val update: String? = null
)
