/*
 * Holds the current compass mode and returns the matching state object for it. Each public mutator
 * writes mode first and then calls resolveState, so the returned state always matches what getMode
 * reports next. initMode reads the start mode from the global start options. Until a mutator runs,
 * the controller's default mode applies.
 */
package ru.brisarex.geo.mapssdk.compass.mode

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.mapssdk.compass.CompassControllerImpl
import ru.brisarex.geo.mapssdk.compass.mode.state.CompassModeState
import ru.brisarex.geo.mapssdk.compass.mode.state.BackgroundArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlackArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.BlueFollowState
import ru.brisarex.geo.mapssdk.mapGlobalConfig

class CompassModeManager(
    private val liveArrowState: BlackArrowState,
    private val liveBackgroundState: BackgroundArrowState,
    private val pairedState: BlueFollowState
) {
    /**
     * Starts at the controller's default and changes only through initMode, switchToPaired,
     * toggleMode or setMode.
     */
    private var mode: CompassMode = CompassControllerImpl.defaultMode

    /**
     * Uses the injected state objects as they are, so each call for the same mode returns the same
     * instance.
     */
    private fun resolveState(): CompassModeState = when (mode) {
        CompassMode.LiveArrow -> liveArrowState
        CompassMode.Paired -> pairedState
        CompassMode.LiveBackground -> liveBackgroundState
    }

    fun getMode(): CompassMode = mode

    fun initMode(): CompassModeState {
        val mapOptionsMode = mapGlobalConfig.startOptions.compassLocationMode
        // Any start option other than the three listed throws IllegalStateException("No such
        // state") before the assignment, which leaves mode unchanged.
        mode = when (mapOptionsMode) {
            CompassLocationMode.FreeArrow -> CompassMode.LiveArrow
            CompassLocationMode.StableArrow -> CompassMode.LiveBackground
            CompassLocationMode.Paired -> CompassMode.Paired
            else -> error("No such state")
        }
        return resolveState()
    }

    fun switchToPaired(): CompassModeState {
        mode = CompassMode.Paired
        return resolveState()
    }

    fun toggleMode(): CompassModeState {
        // LiveArrow and LiveBackground swap with each other, and Paired also leads to LiveArrow.
        // Toggling therefore never enters Paired, which only switchToPaired, setMode or initMode
        // can select.
        mode = when (mode) {
            CompassMode.LiveArrow -> CompassMode.LiveBackground
            CompassMode.Paired, CompassMode.LiveBackground -> CompassMode.LiveArrow
        }
        return resolveState()
    }

    fun setMode(mode: CompassMode): CompassModeState {
        this.mode = mode
        return resolveState()
    }
}
