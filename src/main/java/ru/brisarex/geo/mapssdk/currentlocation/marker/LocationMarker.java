package ru.brisarex.geo.mapssdk.currentlocation.marker;

/**
 * Callbacks for when following starts and when it stops.
 */
public interface LocationMarker {

    void onFollowStart();

    void onFollowStop();
}
