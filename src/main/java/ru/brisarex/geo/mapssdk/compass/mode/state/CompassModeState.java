/*
 * Declares the single step each compass mode state performs: applying itself to the compass view,
 * the map view and an orientation bus of Vector3 events. It also declares a static helper that can
 * replace either callback with null according to a bit mask before delegating to that step. The
 * three state classes implement applyState and read only the arguments they need.
 */
package ru.brisarex.geo.mapssdk.compass.mode.state;

import kotlin.jvm.functions.Function1;

import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.Vector3;
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate;
import ru.brisarex.geo.mapssdk.eventbus.EventBus2;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

import kotlin.Unit;

public interface CompassModeState {

    void applyState(CompassViewDelegate compassView, MapViewDelegate mapView,
                    EventBus2<Vector3> eventBus,
                    Function1<? super MapLocation, Unit> locationCallback,
                    Function1<? super Vector3, Unit> orientationCallback);

    final class CompassModeStateCompanion {

        /**
         * In mask, bit 8 nulls the fourth argument and bit 16 the fifth. For example, mask 24
         * nulls both callbacks, mask 8 keeps only orientationCallback, and 0 passes both through
         * unchanged.
         */
        public static void applyState(CompassModeState $this, CompassViewDelegate compassView, MapViewDelegate mapView,
                                      EventBus2 eventBus,
                                      Function1 locationCallback, Function1 orientationCallback,
                                      int mask, java.lang.Object handleMap) {
            // Any non-null handleMap throws before the state is applied.
            if (handleMap != null) {
                throw new java.lang.UnsupportedOperationException("Super calls with default arguments not supported in this target, function: applyState");
            }
            if ((mask & 8) != 0) {
                locationCallback = null;
            }
            if ((mask & 16) != 0) {
                orientationCallback = null;
            }
            $this.applyState(compassView, mapView, eventBus, locationCallback, orientationCallback);
        }
    }
}
