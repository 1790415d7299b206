/*
 * Describes a map data source holding polyline data and a line-metrics flag.
 */
package ru.brisarex.geo.data.layers

data class PolylineSource(
    override val id: String,
    val polylineData: String,
    val lineMetrics: Boolean
) : MapDataSource()
