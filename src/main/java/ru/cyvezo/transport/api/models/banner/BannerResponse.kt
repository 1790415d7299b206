/*
 * Response with an integer status and an optional BannerInternalItem that defaults to null.
 */
package ru.cyvezo.transport.api.models.banner

data class BannerResponse(
    val status: Int,
    val banner: BannerInternalItem? = null
)
