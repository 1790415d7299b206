/*
 * A map-start event; isAnimated returns the constructor flag, false by default.
 */
package ru.brisarex.geo.mapssdk.map.event

/**
 * Событие старта карты
 */
class MapStartEvent(private val animated: Boolean = false) : MapEvent() {
    override val isAnimated: Boolean
        get() = animated
}
