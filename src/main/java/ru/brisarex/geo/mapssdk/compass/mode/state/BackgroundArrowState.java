/*
 * Applies one compass mode in four steps: the compass view goes to the Black state, its arrow
 * turns toward the background, the map stops following bearing, and the orientation callback is
 * removed from the bus. Each step checks its own arguments for null and is skipped when one is
 * missing, so a call with only some collaborators still performs the rest. Unlike BlackArrowState,
 * it leaves the map bearing and the background rotation where they were.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state;

import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.Vector3;
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate;
import ru.brisarex.geo.mapssdk.compass.CompassViewState;
import ru.brisarex.geo.mapssdk.eventbus.EventBus2;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

import kotlin.Unit;

public final class BackgroundArrowState implements CompassModeState {

    @Override
    public void applyState(CompassViewDelegate compassView, MapViewDelegate mapView,
                           EventBus2<Vector3> eventBus,
                           Function1<? super MapLocation, Unit> locationCallback,
                           Function1<? super Vector3, Unit> orientationCallback) {
        if (compassView != null) {
            compassView.setState(CompassViewState.Black);
            compassView.rotateArrowToBackground();
        }

        if (mapView != null) {
            mapView.followBearing(false);
        }

        // Both the bus and the callback must be non-null. Given the same callback, this removes
        // the handler that BlackArrowState subscribes.
        if (eventBus != null && orientationCallback != null) {
            eventBus.unsubscribe(orientationCallback);
        }
    }
}
