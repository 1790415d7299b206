/*
 * Holds one map record with its language, update value, region and weight; mid defaults to 0.
 */
package ru.cyvezo.transport.cache.map

data class MapItemDB(
    val id: Int,
    val name: String,
    val language: String,
    val updated: Long,
    val region: Int,
    val weight: Int,
    val mid: Long = 0
)
