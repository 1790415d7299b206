/*
 * Declares the location button controller: initialize it with button and map delegates, set the
 * MapMode, handle onClick, and release it.
 */
package ru.brisarex.geo.mapssdk.currentlocation;

import ru.brisarex.geo.data.MapMode;
import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public interface MyLocationBtnController {

    void initialize(MyLocationBtnDelegate view, MapViewDelegate mapView);

    void setMode(MapMode mode);

    void onClick();

    void release();
}
