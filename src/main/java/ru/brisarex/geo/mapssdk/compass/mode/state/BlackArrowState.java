/*
 * Applies the compass mode that zeroes every rotation: Black state, arrow and background at 0, map
 * bearing following turned off, map bearing set to 0, and the orientation callback subscribed on
 * the bus. Each step is guarded by its own null check, so a missing collaborator only skips its
 * part. Switching to BackgroundArrowState with the same callback unsubscribes it again.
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

public final class BlackArrowState implements CompassModeState {

    @Override
    public void applyState(CompassViewDelegate compassView, MapViewDelegate mapView,
                           EventBus2<Vector3> eventBus,
                           Function1<? super MapLocation, Unit> locationCallback,
                           Function1<? super Vector3, Unit> orientationCallback) {
        if (compassView != null) {
            compassView.setState(CompassViewState.Black);
            compassView.rotateArrow(0f);
            compassView.rotateBackground(0f);
        }

        if (mapView != null) {
            // Following is switched off before the bearing is reset to 0 below.
            mapView.followBearing(false);
            mapView.setBearing(0f, false);
        }

        if (eventBus != null && orientationCallback != null) {
            // Applying this state twice calls subscribe twice. Whether the bus keeps duplicates
            // depends on the EventBus2 implementation.
            eventBus.subscribe(orientationCallback);
        }
    }
}
