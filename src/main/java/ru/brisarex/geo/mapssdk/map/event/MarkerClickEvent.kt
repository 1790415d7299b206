/*
 * A marker-click event with a marker id, latitude and longitude; isAnimated defaults to true,
 * unlike the start, stop and end events.
 */
package ru.brisarex.geo.mapssdk.map.event

class MarkerClickEvent(
    private val animated: Boolean = true,
    val markerId: String,
    val latitude: Double,
    val longitude: Double
) : MapEvent() {
    override val isAnimated: Boolean
        get() = animated
}
