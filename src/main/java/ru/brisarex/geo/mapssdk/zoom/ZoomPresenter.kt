/*
 * Ties zoom buttons to the map. initialize stores both delegates and subscribes to map events.
 * Button presses zoom by a fixed half step, but only when the map allows zoom and rotate. Zoom-end
 * events turn the buttons on or off at the limits. release unsubscribes and drops the map
 * delegate, so later button presses do nothing.
 */
package ru.brisarex.geo.mapssdk.zoom

import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEndEvent

internal class ZoomPresenter : ZoomController {
    private var zoomViewDelegate: ZoomViewDelegate? = null
    private var mapViewDelegate: MapViewDelegate? = null

    private fun onMapEvent(event: MapEvent) {
        if (event is ZoomEndEvent) {
            // At 20 or above, plus is disabled and minus is left as it was. At 1 or below, minus
            // is disabled. Between the limits both are enabled, so a zoom of 19.5 turns plus back
            // on.
            when {
                event.zoom >= MAX_ZOOM -> zoomViewDelegate?.disablePlus(true)
                event.zoom <= MIN_ZOOM -> zoomViewDelegate?.disableMinus(true)
                else -> {
                    zoomViewDelegate?.disablePlus(false)
                    zoomViewDelegate?.disableMinus(false)
                }
            }
        }
    }

    override fun initialize(view: ZoomViewDelegate, mapViewDelegate: MapViewDelegate) {
        this.mapViewDelegate = mapViewDelegate
        this.zoomViewDelegate = view
        mapViewDelegate.subscribe(::onMapEvent)
    }

    override fun onMinusButton() {
        if (mapViewDelegate?.isZoomRotateEnabled() == true) {
            mapViewDelegate?.zoomOut(ZOOM_STEP, true)
        }
    }

    override fun onPlusButton() {
        if (mapViewDelegate?.isZoomRotateEnabled() == true) {
            mapViewDelegate?.zoomIn(ZOOM_STEP, true)
        }
    }

    override fun release() {
        mapViewDelegate?.unsubscribe(::onMapEvent)
        mapViewDelegate = null
    }

    private companion object {
        const val MAX_ZOOM = 20.0f
        const val MIN_ZOOM = 1.0f
        const val ZOOM_STEP = 0.5f
    }
}
