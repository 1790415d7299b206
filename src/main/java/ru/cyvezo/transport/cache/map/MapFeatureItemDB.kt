/*
 * Holds one feature record tied to a group by groupId; fid defaults to 0.
 */
package ru.cyvezo.transport.cache.map

data class MapFeatureItemDB(
    val id: Int,
    val name: String,
    val filter: Boolean,
    val display: Boolean,
    val groupId: Int,
    val gid: Long,
    val fid: Long = 0
)
