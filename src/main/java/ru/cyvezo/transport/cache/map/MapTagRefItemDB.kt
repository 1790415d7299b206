/*
 * Pairs a tid with an fid in one record; rid defaults to 0 when omitted.
 */
package ru.cyvezo.transport.cache.map

data class MapTagRefItemDB(
    val tid: Long,
    val fid: Long,
    val rid: Long = 0
)
