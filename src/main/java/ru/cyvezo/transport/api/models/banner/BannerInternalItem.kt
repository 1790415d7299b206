/*
 * Banner fields without an id; picture is a String, and map is nullable and defaults to 0.
 */
package ru.cyvezo.transport.api.models.banner

data class BannerInternalItem(
    val title: String,
    val subtitle: String,
    val picture: String,
    val url: String,
    val updated: String,
    val map: Int? = 0
)
