/*
 * Banner record with an integer id, the picture held as raw bytes, and an integer map.
 */
package ru.cyvezo.transport.api.models.banner

data class Banner(
    val id: Int,
    val title: String,
    val subtitle: String,
    val picture: ByteArray,
    val url: String,
    val updated: String,
    val map: Int
)
