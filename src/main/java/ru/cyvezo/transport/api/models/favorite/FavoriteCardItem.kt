/*
 * Describes one favorite card: the number is required, while name and color default to null when
 * omitted.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardItem(
    val number: String,
    val name: String? = null,
    val color: Int? = null,
)
