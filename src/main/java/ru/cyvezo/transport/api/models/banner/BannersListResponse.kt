/*
 * An integer status comes with a banner list that defaults to null when absent.
 */
package ru.cyvezo.transport.api.models.banner

data class BannersListResponse(
    val status: Int,
    val list: List<BannerListItem>? = null
)
