package ru.brisarex.geo.mapssdk.map.event

import ru.brisarex.geo.data.MapBounds

/**
 * Класс событий граничных показателей карты
 * @property zoom Уровень масштабирования
 * @property bearing Угол поворота камеры
 * @property tilt Угол наклона камеры
 * @property mapBounds Граничные показатели карты - [MapBounds]
 */
open class MapBoundsEvent(
    private val animated: Boolean,
    /** Уровень масштабирования*/
    val zoom: Double,
    /** Угол поворота камеры*/
    val bearing: Double,
    /** Угол наклона камеры*/
    val tilt: Double,
    /** Граничные показатели карты - [MapBounds]*/
    val mapBounds: MapBounds
) : MapEvent() {
    /**
     * Move-end and zoom-end events inherit this and carry the same zoom, bearing, tilt and bounds
     * snapshot.
     */
    override val isAnimated: Boolean
        get() = animated
}
