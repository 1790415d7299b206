/*
 * Picks which of the three injected sensor handlers receives Vector3 readings, based on the
 * compass mode in force.
 */
package ru.brisarex.geo.mapssdk.compass.handlers.sensor

import ru.brisarex.geo.mapssdk.compass.mode.CompassMode

class SensorHandlerSelector(
    private val liveArrowHandler: LiveArrowSensorHandler,
    private val liveBackgroundHandler: LiveBackgroundSensorHandler,
    private val pairedHandler: PairedSensorHandler
) {
    /**
     * The when has no else branch, so a new CompassMode value stops this from compiling until a
     * handler is added here.
     */
    fun getHandler(mode: CompassMode): SensorHandler = when (mode) {
        CompassMode.LiveArrow -> liveArrowHandler
        CompassMode.LiveBackground -> liveBackgroundHandler
        CompassMode.Paired -> pairedHandler
    }
}
