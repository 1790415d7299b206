/*
 * Describes one pinned news entry; map defaults to zero but also accepts null.
 */
package ru.cyvezo.transport.api.models.news

data class NewsPinnedListItem(
    val id: Int,
    val updated: String,
    val map: Int? = 0,
)
