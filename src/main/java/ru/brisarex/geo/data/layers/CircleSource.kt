/*
 * Map data source describing a circle by center, radius and steps.
 */
package ru.brisarex.geo.data.layers

import ru.brisarex.geo.data.LatLon

data class CircleSource(
    override val id: String,
    val center: LatLon,
    val radius: Double,
    val steps: Int,
) : MapDataSource()
