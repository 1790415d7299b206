/*
 * Declares a generic handler that receives an event of type T together with the compass and map
 * delegates.
 */
package ru.brisarex.geo.mapssdk.compass.handlers;

import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public interface CompassHandler<T> {

    void onEvent(T event, CompassViewDelegate delegate, MapViewDelegate mapDelegate);
}
