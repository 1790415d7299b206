/*
 * Holds one card string as the request body for adding a favorite card.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardAddRequestBody(val card: String)
