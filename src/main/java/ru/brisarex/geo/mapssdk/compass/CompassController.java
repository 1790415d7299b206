/*
 * Declares the compass controller: initialize it with compass and map delegates, switch the
 * MapMode, then release it.
 */
package ru.brisarex.geo.mapssdk.compass;

import ru.brisarex.geo.data.MapMode;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public interface CompassController {

    void initialize(CompassViewDelegate compassView, MapViewDelegate mapView);

    void setMode(MapMode mode);

    void release();
}
