package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.ScreenLocation

/**
 * Класс событий нажатия на карту
 * @property latitude Широта
 * @property longitude Долгота
 * @property screenLocation Координаты элемента на экране устройства - [ScreenLocation]
 */
class MapTapEvent(
    private val animated: Boolean = true,
    /** Широта*/
    val latitude: Double,
    /** Долгота*/
    val longitude: Double,
    /** Координаты элемента на экране устройства - [ScreenLocation]*/
    val screenLocation: ScreenLocation
) : MapEvent() {
    /**
     * Defaults to true; the map position comes from latitude and longitude, the screen position
     * from screenLocation.
     */
    override val isAnimated: Boolean
        get() = animated
}
