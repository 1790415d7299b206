package ru.brisarex.geo.mapssdk.currentlocation.marker;

/**
 * Starts (attach) and stops (detach) following the location and orientation buses.
 */
public interface LocationMarker {

    void attach();

    void detach();
}
