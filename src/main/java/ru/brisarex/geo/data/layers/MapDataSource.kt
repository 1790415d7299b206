/*
 * Sealed root of map data sources; subclasses supply the id.
 */
package ru.brisarex.geo.data.layers

sealed class MapDataSource {
    abstract val id: String
}
