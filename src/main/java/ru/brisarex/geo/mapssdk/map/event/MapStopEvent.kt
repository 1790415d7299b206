/*
 * A map-stop event whose only state is the animated flag, false when omitted.
 */
package ru.brisarex.geo.mapssdk.map.event

/**
 * Событие остановки карты
 */
class MapStopEvent(private val animated: Boolean = false) : MapEvent() {
    override val isAnimated: Boolean
        get() = animated
}
