/*
 * Picks which of the three injected map handlers reacts to map events, based on the compass mode
 * in force.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.map

import ru.brisarex.geo.mapssdk.compass.mode.CompassMode

class MapHandlerSelector(
    private val liveArrowMapHandler: LiveArrowMapHandler,
    private val liveBackgroundMapHandler: LiveBackgroundMapHandler,
    private val pairedMapHandler: PairedMapHandler
) {
    /**
     * The when has no else branch, so a new CompassMode value stops this from compiling until a
     * handler is wired in.
     */
    fun getHandler(mode: CompassMode): MapCompassHandler = when (mode) {
        CompassMode.LiveArrow -> liveArrowMapHandler
        CompassMode.LiveBackground -> liveBackgroundMapHandler
        CompassMode.Paired -> pairedMapHandler
    }
}
