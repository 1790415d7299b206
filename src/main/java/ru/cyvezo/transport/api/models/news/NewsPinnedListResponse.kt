/*
 * Holds a status code and an optional pinned list that is null by default.
 */
package ru.cyvezo.transport.api.models.news

data class NewsPinnedListResponse(
    val status: Int,
    val list: List<NewsPinnedListItem>? = null,
)
