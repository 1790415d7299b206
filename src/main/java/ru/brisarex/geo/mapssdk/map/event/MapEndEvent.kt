/*
 * A map-end event that carries only an animated flag, false by default.
 */
package ru.brisarex.geo.mapssdk.map.event

/**
 * Событие завершения работы отображения
 */
class MapEndEvent(private val animated: Boolean = false) : MapEvent() {
    override val isAnimated: Boolean
        get() = animated
}
