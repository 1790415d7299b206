/*
 * Shows the user's position marker on the map and turns it to the compass bearing. Location events
 * go through setLocation to the map view delegate. Magnetometer and gravity vectors produce an
 * azimuth, which is stored in bearing and pushed with the last location. The button bus sets
 * mapReady and toggles followMode, and animated map events set followMode to ContinueFollow.
 * attach and detach add and remove every subscription together.
 */
package ru.brisarex.geo.mapssdk.currentlocation.marker

import kotlin.math.abs
import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEvent
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapBoundsEvent
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.MapPressEvent
import ru.brisarex.geo.mapssdk.utils.getAzimuth

internal class MyLocationMarkerPresenter(
    private val myLocationBtnEventBus: MyLocationBtnEventBus,
    private val locationEventBus: EventBus2<MapLocation>,
    private val mapViewDelegate: MapViewDelegate,
    private val orientationEventBus: EventBus2<Vector3>
) : LocationMarker {

    private var lastLocation: MapLocation? = null
    private var mapReady = false

    private var followMode = initialFollowMode
    private var gravityEvent: GravityEvent = GravityEvent.EMPTY
    private var magnetometerEvent: MagnetometerEvent = MagnetometerEvent.EMPTY

    /**
     * Starts as infinity, so onLocationEvent sends no bearing until one is computed. The first
     * azimuth always passes the threshold, because abs(infinity - x) is infinity.
     */
    private var bearing: Float = Float.POSITIVE_INFINITY

    init {
        // Subscribed here as well as in attach, so that Initialized is not missed before the
        // marker is attached; attach subscribes again after a detach.
        myLocationBtnEventBus.subscribe(::onMyLocationBtnEvent)
    }

    /**
     * ContinueFollow and NoFollowBearing both move to FollowBearing, so ContinueFollow is never a
     * toggle result.
     */
    private fun toggleFollowMode() {
        followMode = when (followMode) {
            FollowMode.NoFollowBearing, FollowMode.ContinueFollow -> FollowMode.FollowBearing
            FollowMode.FollowBearing -> FollowMode.NoFollowBearing
        }
    }

    override fun detach() {
        myLocationBtnEventBus.unsubscribe(::onMyLocationBtnEvent)
        mapViewDelegate.setMyPositionIcon()
        mapViewDelegate.unsubscribe(::onMapEvent)
        locationEventBus.unsubscribe(::onLocationEvent)
        orientationEventBus.unsubscribe(::onOrientationEvent)
    }

    override fun attach() {
        // Drops the handler added in init before adding it again, so one event does not call the
        // handler twice.
        myLocationBtnEventBus.unsubscribe(::onMyLocationBtnEvent)
        myLocationBtnEventBus.subscribe(::onMyLocationBtnEvent)
        mapViewDelegate.subscribe(::onMapEvent)
        // The position icon is set again only if a location has already been received.
        lastLocation?.run { mapViewDelegate.setMyPositionIcon() }
        locationEventBus.subscribe(::onLocationEvent)
        orientationEventBus.subscribe(::onOrientationEvent)
    }

    private fun onLocationEvent(location: MapLocation) {
        // With bearing still at infinity, takeIf returns null and the location goes out without a
        // bearing.
        setLocation(location.copy(bearing = bearing.takeIf { it.isFinite() }))
    }

    private fun setLocation(location: MapLocation) {
        // The bearing is dropped until the map is initialized
        val finalLocation = if (mapReady) location else location.copy(bearing = null)
        val latitude = finalLocation.latitude
        val longitude = finalLocation.longitude
        // Locations with a missing coordinate are ignored. A location equal to the last one is not
        // sent again.
        if (latitude != null && longitude != null && lastLocation != finalLocation) {
            mapViewDelegate.setCurrentLocation(finalLocation)
            // The icon is restored when it is hidden, but not for the very first location.
            if (!mapViewDelegate.isMyPositionVisible && lastLocation != null) {
                mapViewDelegate.setMyPositionIcon()
            }
            lastLocation = finalLocation
        }
    }

    private fun onOrientationEvent(vector: Vector3) {
        // Events that come before the map is ready or before any location are dropped, not stored.
        if (vector == Vector3.EMPTY) return
        if (!mapReady) return
        if (lastLocation == null) return

        when {
            vector is MagnetometerEvent && vector != MagnetometerEvent.EMPTY -> magnetometerEvent = vector
            vector is GravityEvent && vector != GravityEvent.EMPTY -> gravityEvent = vector
        }
        // Both a magnetometer and a gravity reading are needed before an azimuth is computed.
        // After that, each new reading reuses the latest value of the other sensor.
        if (magnetometerEvent == MagnetometerEvent.EMPTY || gravityEvent == GravityEvent.EMPTY) {
            return
        }

        val newBearing = getAzimuth(magnetometerEvent, gravityEvent)
        if (newBearing == Float.NaN) return

        // Only small bearing changes are ignored to avoid jitter of the marker
        if (abs(bearing - newBearing) > BEARING_CHANGE_THRESHOLD) {
            bearing = newBearing
            // mapReady is true here, so setLocation keeps this bearing.
            lastLocation?.run { setLocation(copy(bearing = newBearing)) }
        }
    }

    private fun onMyLocationBtnEvent(event: MyLocationBtnEvent) {
        when (event) {
            // No shown code resets mapReady, so it stays true once set.
            MyLocationBtnEvent.Initialized -> mapReady = true
            MyLocationBtnEvent.ButtonClicked -> toggleFollowMode()
            else -> {}
        }
    }

    private fun onMapEvent(event: MapEvent) {
        when {
            event is MapBoundsEvent || event is MapPressEvent -> {
                if (event.isAnimated) {
                    followMode = FollowMode.ContinueFollow
                }
            }
        }
    }

    companion object {
        const val BEARING_CHANGE_THRESHOLD = 15f
    }

    /**
     * A computed getter that reads the global start options each time it is accessed. It is used
     * to initialize followMode.
     */
    private val initialFollowMode: FollowMode
        get() = when (mapGlobalConfig.startOptions.compassLocationMode) {
            CompassLocationMode.Paired -> FollowMode.ContinueFollow
            CompassLocationMode.FreeArrow -> FollowMode.FollowBearing
            CompassLocationMode.StableArrow -> FollowMode.NoFollowBearing
        }
}
