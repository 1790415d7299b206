/*
 * A camera-idle event whose isAnimated comes from the constructor and defaults to false.
 */
package ru.brisarex.geo.mapssdk.map.event

/**
 * Событие простоя камеры (карты)
 */
class CameraIdleEvent(private val animated: Boolean = false) : MapEvent() {
    override val isAnimated: Boolean
        get() = animated
}
