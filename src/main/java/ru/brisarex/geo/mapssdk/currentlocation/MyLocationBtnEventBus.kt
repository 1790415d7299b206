/*
 * Turns button clicks and controller initialization into event values, starting from None; the
 * Handler goes to the base bus.
 */
package ru.brisarex.geo.mapssdk.currentlocation

import android.os.Handler

internal class MyLocationBtnEventBus(
    callbackHandler: Handler
) : ru.brisarex.geo.mapssdk.eventbus.EventBus<MyLocationBtnEvent>(callbackHandler, MyLocationBtnEvent.None) {

    fun notifyButtonClicked() {
        value = MyLocationBtnEvent.ButtonClicked
    }

    fun notifyInitialized() {
        value = MyLocationBtnEvent.Initialized
    }
}
