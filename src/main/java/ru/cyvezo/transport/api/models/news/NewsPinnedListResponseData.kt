/*
 * Wraps a non-null list of pinned news entries.
 */
package ru.cyvezo.transport.api.models.news

data class NewsPinnedListResponseData(
    val newsPinnedList: List<NewsPinnedListItem>,
)
