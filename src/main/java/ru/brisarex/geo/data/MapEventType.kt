/*
 * Names each kind of map event, and None is the default in MapCommonEvent.
 */
package ru.brisarex.geo.data

enum class MapEventType { None, Move, MoveStart, MoveEnd, Zoom, ZoomStart, ZoomEnd, Rotate, RotateStart, RotateEnd, OnMapClicked, OnMapLongClicked, OnMarkerClicked, OnClusterClicked }
