/*
 * Holds one region record; batch and rid default to 0, so skipping batch requires naming language
 * and weight.
 */
package ru.cyvezo.transport.cache.map

data class RegionItemDB(
    val id: Int,
    val name: String,
    val batch: Int = 0,
    val language: String,
    val weight: Int,
    val rid: Long = 0
)
