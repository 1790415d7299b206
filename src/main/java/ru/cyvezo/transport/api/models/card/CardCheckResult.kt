/*
 * Only the card state is required; options and all three sync fields default to null.
 */
package ru.cyvezo.transport.api.models.card

data class CardCheckResult(
    val state: CardState,
    val options: CardOptions? = null,
    val syncResult: CardSyncItem? = null,
    val syncOperation: Int? = null,
    val syncError: Int? = null
)
