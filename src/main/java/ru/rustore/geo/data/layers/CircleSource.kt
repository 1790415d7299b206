/*
 * Map data source holding a circle's center, radius and steps.
 */
package ru.rustore.geo.data.layers

import ru.rustore.geo.data.LatLon

data class CircleSource(
    override val id: String,
    val center: LatLon,
    val radius: Double,
    val steps: Int,
) : MapDataSource()
