/*
 * Drives a map compass from three inputs: map events, the my-location button and magnetometer
 * readings. initialize must run first: it stores the compass and map views, subscribes to map and
 * button events, then applies the starting mode; release unsubscribes and clears the views. Each
 * mode change from CompassModeManager returns a CompassModeState whose applyState receives both
 * views, the magnetometer bus and onSensorsEvent as callback. Map events and non-empty sensor
 * vectors then go to a handler picked for the current mode.
 */
package ru.brisarex.geo.mapssdk.compass

import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.compass.handlers.map.MapHandlerSelector
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.SensorHandlerSelector
import ru.brisarex.geo.mapssdk.compass.mode.CompassMode
import ru.brisarex.geo.mapssdk.compass.mode.CompassModeManager
import ru.brisarex.geo.mapssdk.compass.mode.state.CompassModeState
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapBoundsEvent
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.MapPressEvent
import ru.brisarex.geo.mapssdk.map.event.MapReleaseEvent

internal class CompassControllerImpl(
	private val myLocationBtnEventBus: MyLocationBtnEventBus,
	private val modeSwitcher: CompassModeManager,
	private val mapHandlerSelector: MapHandlerSelector,
	private val magnetometerEventBus: EventBus2<Vector3>,
	private val sensorHandlerSelector: SensorHandlerSelector
) : CompassController {
	/**
	 * Null before initialize and after release; handlers and mode states receive it as is,
	 * possibly null.
	 */
	private var compassView: CompassViewDelegate? = null
	private var mapView: MapViewDelegate? = null

	override fun initialize(view: CompassViewDelegate, mapViewDelegate: MapViewDelegate) {
		compassView = view
		mapView = mapViewDelegate
		mapViewDelegate.subscribe(::onMapEvent)
		myLocationBtnEventBus.subscribe(::onCurrentLocationBtnClick)

		// Runs after the views are stored, so the initial state is applied to them rather than to
		// null.
		initMode(modeSwitcher.initMode())
	}

	override fun release() {
		mapView?.unsubscribe(::onMapEvent)
		myLocationBtnEventBus.unsubscribe(::onCurrentLocationBtnClick)
		compassView = null
		mapView = null
	}

	override fun setMode(mode: MapMode) {
		// Free becomes Paired, FollowLocation becomes LiveBackground, FollowBearingAndLocation
		// becomes LiveArrow; Initial falls back to the manager's starting mode.
		initMode(when (mode) {
			MapMode.Initial -> modeSwitcher.initMode()
			MapMode.Free -> modeSwitcher.setMode(CompassMode.Paired)
			MapMode.FollowLocation -> modeSwitcher.setMode(CompassMode.LiveBackground)
			MapMode.FollowBearingAndLocation -> modeSwitcher.setMode(CompassMode.LiveArrow)
		})
	}

	private fun initMode(compassModeState: CompassModeState) {
		compassModeState.applyState(
			compassView, mapView, magnetometerEventBus, null, ::onSensorsEvent
		)
	}

	private fun onSensorsEvent(vector: Vector3) {
		handleSensorsEvent(vector)
	}

	private fun handleSensorsEvent(vector: Vector3) = with(modeSwitcher) {
		// Empty vectors are dropped; the handler is looked up from the current mode on every
		// reading, so a mode switch takes effect on the next vector.
		vector.takeIf { it != Vector3.EMPTY }?.let {
			sensorHandlerSelector.getHandler(getMode())
				.onEvent(it, compassView, mapView)
		}
	}

	private fun onMapEvent(event: MapEvent) {
		handleMapEvent(event)
	}

	private fun onCurrentLocationBtnClick(myLocationBtnEvent: MyLocationBtnEvent) {
		handleCurrentLocationBtnClick(myLocationBtnEvent)
	}

	private fun handleCurrentLocationBtnClick(myLocationBtnEvent: MyLocationBtnEvent) {
		// Toggling only happens when the map allows zoom and rotation; a null map view counts as
		// disabled.
		if (mapView?.isZoomRotateEnabled == true) {
			if (myLocationBtnEvent == MyLocationBtnEvent.ButtonClicked) {
				modeSwitcher.toggleMode().applyState(
					compassView, mapView, magnetometerEventBus, null, ::onSensorsEvent
				)
			}
		}
	}

	private fun handleMapEvent(event: MapEvent) = with(modeSwitcher) {
		// Animated bounds, press and release events switch the compass to paired mode.
		if (event is MapBoundsEvent || event is MapPressEvent || event is MapReleaseEvent) {
			if (event.isAnimated && getMode() != CompassMode.Paired) {
				switchToPaired().applyState(
					compassView, mapView, magnetometerEventBus, null, ::onSensorsEvent
				)
			}
		}
		// getMode is read after any switch above, so an animated press seen in LiveArrow mode
		// first switches to Paired and is then handled by the Paired handler.
		mapHandlerSelector.getHandler(getMode())
			.onEvent(event, compassView, mapView)
	}

	companion object {
		val defaultMode = CompassMode.LiveArrow
	}
}
