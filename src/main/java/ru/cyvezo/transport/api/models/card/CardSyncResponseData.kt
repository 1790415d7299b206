/*
 * Wrapper that carries exactly one required CardUpdateItem under the update field.
 */
package ru.cyvezo.transport.api.models.card

data class CardSyncResponseData(
    val update: CardUpdateItem
)
