/*
 * Sends a new card order as one list String.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardsOrderRequestBody(val list: String)
