package ru.brisarex.geo.mapssdk.map.event

/**
 * Класс событий скролла карты
 * @property latitude Широта
 * @property longitude Долгота
 */
class MapScrollEvent(
    private val animated: Boolean = true,
    /** Широта*/
    val latitude: Double,
    /** Долгота*/
    val longitude: Double
) : MapEvent() {
    /**
     * Defaults to true and carries no screen position, only the coordinates.
     */
    override val isAnimated: Boolean
        get() = animated
}
