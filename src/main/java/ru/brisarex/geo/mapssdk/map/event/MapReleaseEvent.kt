package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

/**
 * Класс событий отпускания на карту
 * @property latitude Широта
 * @property longitude Долгота
 * @property screenLocation Координаты элемента на экране устройства - [ScreenLocation]
 */
class MapReleaseEvent(
    private val animated: Boolean = true,
    /** Широта*/
    val latitude: Double,
    /** Долгота*/
    val longitude: Double,
    /** Координаты элемента на экране устройства - [ScreenLocation]*/
    val screenLocation: ScreenLocation
) : MapEvent() {
    /**
     * Defaults to true, as for a tap; the fields match MapPressEvent apart from that default.
     */
    override val isAnimated: Boolean
        get() = animated
}
