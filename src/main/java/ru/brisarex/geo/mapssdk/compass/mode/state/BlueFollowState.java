/*
 * Applies the Blue compass state: only the arrow is reset to 0, and the map is told to follow
 * bearing. Unlike the two Black states, it leaves the background rotation, the map bearing and the
 * event bus subscription untouched.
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

public final class BlueFollowState implements CompassModeState {

    @Override
    public void applyState(CompassViewDelegate compassView, MapViewDelegate mapView,
                           EventBus2<Vector3> eventBus,
                           Function1<? super MapLocation, Unit> locationCallback,
                           Function1<? super Vector3, Unit> orientationCallback) {
        if (compassView != null) {
            compassView.setState(CompassViewState.Blue);
            compassView.rotateArrow(0f);
        }

        // A null mapView skips this step and leaves bearing following as it was.
        if (mapView != null) {
            mapView.followBearing(true);
        }
    }
}
