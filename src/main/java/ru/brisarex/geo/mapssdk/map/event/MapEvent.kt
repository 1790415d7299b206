package ru.brisarex.geo.mapssdk.map.event

/**
 * Класс событий карты
 */
sealed class MapEvent {

    /**
     * Если true, событие произошло с помощью анимации
     */
    abstract val isAnimated: Boolean
}
