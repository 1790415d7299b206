/*
 * Sealed base for map sources; each subtype supplies its own id.
 */
package ru.rustore.geo.data.layers

sealed class MapDataSource {
    abstract val id: String
}
