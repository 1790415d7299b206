/*
 * Pairs an Int id with a name; MapItem and MapResponseItem hold lists of these.
 */
package ru.cyvezo.transport.api.models.map

data class MapGroup(
    val id: Int,
    val name: String
)
