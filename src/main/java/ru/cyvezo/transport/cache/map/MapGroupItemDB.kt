/*
 * Holds one named group record carrying an mid; gid defaults to 0 when omitted.
 */
package ru.cyvezo.transport.cache.map

data class MapGroupItemDB(
    val id: Int,
    val name: String,
    val mid: Long,
    val gid: Long = 0
)
