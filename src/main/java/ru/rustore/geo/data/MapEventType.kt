/*
 * Map event kinds; None is the default eventType of MapCommonEvent.
 */
package ru.rustore.geo.data

enum class MapEventType {
    None,
    Move,
    MoveStart,
    MoveEnd,
    Zoom,
    ZoomStart,
    ZoomEnd,
    Rotate,
    RotateStart,
    RotateEnd,
    OnMapClicked,
    OnMapLongClicked,
    OnMarkerClicked,
    OnClusterClicked,
}
