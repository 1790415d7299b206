/*
 * Ties an OrientationSource's activity to the subscribers and publishes each vector it reports as
 * the bus value, starting from MagnetometerEvent.EMPTY. The source is activated on the first
 * subscribe and deactivated once an unsubscribe leaves none.
 */
package ru.brisarex.geo.mapssdk.eventbus

import android.os.Handler
import ru.brisarex.geo.data.MagnetometerEvent
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3

internal class MagnetometerEventBus(callbackHandler: Handler) : EventBus<Vector3>(callbackHandler, MagnetometerEvent.EMPTY) {

    private var orientationSource: OrientationSource? = null

    fun setOrientationSource(source: OrientationSource) {
        // While there are subscribers, the previous source is deactivated before the new one is activated.
        if (hasSubscribers()) {
            orientationSource?.deactivate()
        }
        orientationSource = source
        // Checked again after storing, so the newly stored source is the one activated; with no
        // subscribers it stays idle until the first subscribe.
        if (hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
    }

    override fun subscribe(onEvent: (Vector3) -> Unit) {
        if (!hasSubscribers()) {
            orientationSource?.activate(::onMagnetometerEvent)
        }
        super.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (Vector3) -> Unit) {
        // Returns early on an idle bus, so a stray unsubscribe never deactivates the source twice.
        if (!hasSubscribers()) return
        super.unsubscribe(onEvent)
        if (!hasSubscribers()) {
            orientationSource?.deactivate()
        }
    }

    private fun onMagnetometerEvent(vector: Vector3) {
        value = vector
    }
}
