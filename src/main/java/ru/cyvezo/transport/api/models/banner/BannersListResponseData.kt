/*
 * Holds a required banner list, whereas BannersListResponse makes its list optional.
 */
package ru.cyvezo.transport.api.models.banner

data class BannersListResponseData(
    val bannersList: List<BannerListItem>
)
