/*
 * Declares zoom control: binding to zoom and map delegates, releasing, and handling plus and minus
 * presses.
 */
package ru.brisarex.geo.mapssdk.zoom;

import ru.brisarex.geo.mapssdk.map.MapViewDelegate;

public interface ZoomController {
    void initialize(ZoomViewDelegate zoomViewDelegate, MapViewDelegate mapViewDelegate);
    void release();
    void onPlusButton();
    void onMinusButton();
}
