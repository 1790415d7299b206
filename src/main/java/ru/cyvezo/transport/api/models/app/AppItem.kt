/*
 * Immutable record of one app entry; id and platform are integers, all other fields strings.
 */
package ru.cyvezo.transport.api.models.app

data class AppItem(
    val id: Int,
    val vendor: String,
    val model: String,
    val platform: Int,
    val version: String,
    val access: String
)
