/*
 * Pairs an integer status with a list that is held as one nullable String rather than a typed
 * List.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardsListResponse(
    val status: Int,
    val list: String? = null,
)
