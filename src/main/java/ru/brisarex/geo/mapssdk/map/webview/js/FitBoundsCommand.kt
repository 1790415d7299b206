/*
 * Builds a controller.fitBounds call. Given northWest (lat 56, lon 37) and southEast (lat 55, lon
 * 38), it writes [[37, 55],[38, 56]], so the first pair is west longitude with south latitude and
 * the second is east longitude with north latitude.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge

class FitBoundsCommand(
  northWest: LatLon,
  southEast: LatLon,
  animate: Boolean
) : JsCommand(
    script = "controller.fitBounds([[${northWest.longitude}, ${southEast.latitude}],[${southEast.longitude}, ${northWest.latitude}]], $animate);",
    merger = DefaultMerge()
)
