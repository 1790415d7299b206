/*
 * Keeps a LocationSource active only while the bus has subscribers, and publishes each location it
 * reports as the bus value. Swapping sources while subscribed deactivates the old one and
 * activates the new one.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapLocation

internal class LocationEventBus(
    callbackHandler: Handler,
) : EventBus<MapLocation>(callbackHandler, MapLocation.EMPTY) {

    private var locationSource: LocationSource? = null

    fun setLocationSource(source: LocationSource) {
        if (hasSubscribers()) {
            locationSource?.deactivate()
            source.activate(::onLocationChanged)
        }

        locationSource = source
    }

    override fun subscribe(onEvent: (MapLocation) -> Unit) {
        if (!hasSubscribers()) {
            locationSource?.activate(::onLocationChanged)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapLocation) -> Unit) {
        // This guard stops an unsubscribe on an idle bus from deactivating the source a second
        // time.
        if (!hasSubscribers()) return
        super.unsubscribe(onEvent)
        if (!hasSubscribers()) {
            locationSource?.deactivate()
        }
    }

    private fun onLocationChanged(location: MapLocation) {
        value = location
    }
}
