/*
 * Same fields as BannerInternalItem, but the picture is held as a ByteArray.
 */
package ru.cyvezo.transport.api.models.banner

data class BannerItem(
    val title: String,
    val subtitle: String,
    val picture: ByteArray,
    val url: String,
    val updated: String,
    val map: Int? = 0
)
