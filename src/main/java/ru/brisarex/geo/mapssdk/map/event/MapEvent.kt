package ru.brisarex.geo.mapssdk.map.event

/**
 * Класс событий карты
 */
abstract class MapEvent {

    /**
     * Если true, событие произошло с помощью анимации
     */
    abstract val isAnimated: Boolean
}
