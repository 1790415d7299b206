/*
 * Short banner entry with an id, an updated string, and a nullable map that defaults to 0.
 */
package ru.cyvezo.transport.api.models.banner

data class BannerListItem(
    val id: Int,
    val updated: String,
    val map: Int? = 0
)
