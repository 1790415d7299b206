/*
 * Map data source carrying polyline data as text; line metrics default to off.
 */
package ru.rustore.geo.data.layers

data class PolylineSource(
    override val id: String,
    val polylineData: String,
    val lineMetrics: Boolean = false,
) : MapDataSource()
