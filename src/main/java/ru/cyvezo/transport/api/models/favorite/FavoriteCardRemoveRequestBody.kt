/*
 * Names the card to remove by its number alone, not by a full card string.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardRemoveRequestBody(val number: String)
