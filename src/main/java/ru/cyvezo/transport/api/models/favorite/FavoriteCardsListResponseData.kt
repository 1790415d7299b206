/*
 * Holds the favorite cards as a typed list of FavoriteCardItem values.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardsListResponseData(
    val favoriteCards: List<FavoriteCardItem>,
)
