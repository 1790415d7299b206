/*
 * Builds a controller.moveMarker script call with coordinates ordered longitude then latitude,
 * passing animate and duration as quoted strings, paired with AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class MoveMarkerCommand(markerId: String, location: MapLocation, animate: Boolean, duration: Double) : JsCommand(
  "controller.moveMarker('$markerId', [${location.longitude}, ${location.latitude}], '$animate', '$duration');",
  AppendCommandMerger()
)
