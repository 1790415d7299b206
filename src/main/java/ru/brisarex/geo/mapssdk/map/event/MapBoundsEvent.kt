package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

/**
 * Класс событий граничных показателей карты
 * @property latitude Широта
 * @property longitude Долгота
 * @property tilt Угол наклона камеры
 * @property mapBounds Граничные показатели карты - [MapBounds]
 */
open class MapBoundsEvent(
    private val animated: Boolean,
    /** Широта*/
    val latitude: Double,
    /** Долгота*/
    val longitude: Double,
    /** Угол наклона камеры*/
    val tilt: Double,
    /** Граничные показатели карты - [MapBounds]*/
    val mapBounds: MapBounds
) : MapEvent() {
    /**
     * Move-end and zoom-end events inherit this and carry the same latitude, longitude, tilt and bounds
     * snapshot.
     */
    override val isAnimated: Boolean
        get() = animated
}
