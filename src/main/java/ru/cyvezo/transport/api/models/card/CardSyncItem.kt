/*
 * One card entry for syncing, giving type, number, optional id and whether an image is present.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncItem(
    val type: Int,
    val number: String,
    val id: Int? = null,
    val imagePresence: Boolean
)
