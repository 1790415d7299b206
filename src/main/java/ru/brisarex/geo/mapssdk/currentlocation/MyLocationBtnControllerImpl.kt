/*
 * Drives the my-location button by keeping one of three states (Active, NotActive, Free) and
 * pushing it to the button delegate and the map delegate. initialize must run first: it stores
 * both delegates, subscribes to map events and the location bus, sets the starting state from the
 * compass mode and marks the button in progress. The first location event clears that mark. Clicks
 * toggle the state, animated map gestures switch it to Free, and release drops the subscriptions
 * and delegates.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapBoundsEvent
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.MapPressEvent
import ru.brisarex.geo.mapssdk.map.event.MapReleaseEvent

internal class MyLocationBtnControllerImpl(
    private val locationBus: EventBus2<MapLocation>,
    private val eventBus: MyLocationBtnEventBus
) : MyLocationBtnController {
    private var buttonView: MyLocationBtnDelegate? = null
    private var mapView: MapViewDelegate? = null
    /**
     * Holds only locations with both coordinates set, so re-centering in applyState never uses a
     * partial fix.
     */
    private var lastLocation: MapLocation? = null
    /**
     * Keeps the location handler from being added to the bus twice when applyState runs
     * repeatedly.
     */
    private var subscribed = false
    private var state: MyLocationBtnState = MyLocationBtnState.NotActive

    /**
     * Active and NotActive differ only in the button look: both keep following and re-center
     * without animation, returning early if either the location or the map is missing; only Free
     * stops following.
     */
    private fun applyState() {
        when (state) {
            MyLocationBtnState.Active -> {
                buttonView?.setActive()
                subscribeLocation()
                mapView?.followLocation(true)
                val location = lastLocation ?: return
                val view = mapView ?: return
                view.setCenter(location, false)
            }
            MyLocationBtnState.NotActive -> {
                buttonView?.setNotActive()
                subscribeLocation()
                mapView?.followLocation(true)
                val location = lastLocation ?: return
                val view = mapView ?: return
                view.setCenter(location, false)
            }
            MyLocationBtnState.Free -> {
                buttonView?.setFree()
                mapView?.followLocation(false)
            }
        }
    }

    /**
     * Maps FreeArrow to NotActive, StableArrow to Active and Paired to Free; any other mode
     * throws.
     */
    private fun applyCompassLocationMode() {
        val compassLocationMode = mapGlobalConfig.startOptions.compassLocationMode
        when (compassLocationMode) {
            CompassLocationMode.FreeArrow -> {
                this.state = MyLocationBtnState.NotActive
                buttonView?.setNotActive()
            }
            CompassLocationMode.StableArrow -> {
                this.state = MyLocationBtnState.Active
                buttonView?.setActive()
            }
            CompassLocationMode.Paired -> {
                this.state = MyLocationBtnState.Free
                buttonView?.setFree()
            }
            else -> throw IllegalStateException("No such state")
        }
    }

    private fun subscribeLocation() {
        if (!subscribed) {
            locationBus.subscribe(this::onLocationEvent)
            subscribed = true
        }
    }

    /**
     * The flag is cleared unconditionally, so a later subscribeLocation subscribes again.
     */
    private fun unsubscribeLocation() {
        locationBus.unsubscribe(this::onLocationEvent)
        subscribed = false
    }

    /**
     * Active and Free both go to NotActive; only NotActive goes to Active.
     */
    private fun toggleState() {
        when (state) {
            MyLocationBtnState.Active,
            MyLocationBtnState.Free -> {
                state = MyLocationBtnState.NotActive
            }
            MyLocationBtnState.NotActive -> {
                state = MyLocationBtnState.Active
            }
        }
        applyState()
    }

    override fun initialize(
        view: MyLocationBtnDelegate,
        mapViewDelegate: MapViewDelegate
    ) {
        buttonView = view
        mapView = mapViewDelegate
        mapViewDelegate.subscribe(this::onMapEvent)
        applyCompassLocationMode()
        // The progress mark stays on until the first location event arrives.
        buttonView?.setInProgress(true)
        mapViewDelegate.followLocation(true)
        subscribeLocation()
        eventBus.notifyInitialized()
    }

    override fun onClick() {
        val isInProgress = buttonView?.isInProgress() ?: false
        // While in progress, a click only resets the bearing to 0 with animation, without toggling
        // or notifying.
        if (isInProgress) {
            mapView?.setBearing(0F, true)
            return
        }
        eventBus.notifyButtonClicked()
        toggleState()
        mapView?.followLocation(true)
    }

    override fun release() {
        mapView?.unsubscribe(this::onMapEvent)
        unsubscribeLocation()
        mapView = null
        buttonView = null
    }

    override fun setMode(mode: MapMode) {
        // Initial recomputes the state from the compass mode and skips applyState; unlisted modes
        // leave the state unchanged.
        state = when (mode) {
            MapMode.Initial -> {
                applyCompassLocationMode()
                return
            }
            MapMode.Free -> MyLocationBtnState.Free
            MapMode.FollowLocation, MapMode.FollowBearingAndLocation ->
                MyLocationBtnState.Active
            else -> return
        }
        applyState()
    }

    private fun onLocationEvent(location: MapLocation) {
        val isInProgress = buttonView?.isInProgress() ?: false
        // The mark is cleared even when this event has no coordinates; Free is shown as not active
        // because only Active is checked.
        if (isInProgress) {
            buttonView?.setInProgress(false)
            if (state == MyLocationBtnState.Active) {
                buttonView?.setActive()
            } else {
                buttonView?.setNotActive()
            }
        }
        if (location.latitude == null || location.longitude == null) return
        // Relies on MapLocation equality, so an equal repeated location is not pushed to the map.
        if (lastLocation != location) {
            lastLocation = location
            mapView?.setCurrentLocation(location)
        }
    }

    private fun onMapEvent(event: MapEvent) {
        // Events other than bounds, press or release count as not animated.
        val isAnimated = when (event) {
            is MapBoundsEvent, is MapPressEvent, is MapReleaseEvent ->
                event.isAnimated
            else -> false
        }
        // After release the button is null, and null == false is false, so nothing changes.
        if (isAnimated && buttonView?.isInProgress() == false) {
            buttonView?.setFree()
            state = MyLocationBtnState.Free
            mapView?.followLocation(false)
        }
    }
}
