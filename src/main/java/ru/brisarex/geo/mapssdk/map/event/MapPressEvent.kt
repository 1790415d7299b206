package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

/**
 * Класс событий нажатия на карту
 * @property latitude Широта
 * @property longitude Долгота
 * @property screenLocation Координаты элемента на экране устройства - [ScreenLocation]
 */
class MapPressEvent(
    private val animated: Boolean,
    /** Широта*/
    val latitude: Double,
    /** Долгота*/
    val longitude: Double,
    /** Координаты элемента на экране устройства - [ScreenLocation]*/
    val screenLocation: ScreenLocation
) : MapEvent() {
    /**
     * Unlike tap and release, animated has no default here, so callers must always pass it.
     */
    override val isAnimated: Boolean
        get() = animated
}
