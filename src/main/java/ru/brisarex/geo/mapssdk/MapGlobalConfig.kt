/*
 * Holds a mutable top-level map configuration, initialized to the shared default instance.
 */
package ru.brisarex.geo.mapssdk

var mapGlobalConfig: MapViewConfig = MapViewConfig.getDefault()
