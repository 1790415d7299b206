/*
 * Keeps arrow and background together with the map. Animated rotations turn both by the negated
 * bearing. Any other map event snaps the arrow back onto the background.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.RotateEvent

object PairedMapHandler : MapCompassHandler() {

    override fun onEvent(event: MapEvent, delegate: CompassViewDelegate?, mapDelegate: MapViewDelegate?) {
        // Non-animated rotations and every non-rotate event take the same path,
        // rotateArrowToBackground.
        when (event) {
            is RotateEvent ->
                if (event.isAnimated) {
                    // Both views get the same angle, so bearing 45.0 gives -45f to each and they
                    // stay in step.
                    delegate?.rotateBackground(-event.bearing.toFloat())
                    delegate?.rotateArrow(-event.bearing.toFloat())
                } else {
                    delegate?.rotateArrowToBackground()
                }
            else -> delegate?.rotateArrowToBackground()
        }
    }
}
