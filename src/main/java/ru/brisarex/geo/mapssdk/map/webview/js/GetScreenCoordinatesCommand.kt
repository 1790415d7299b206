/*
 * Builds a controller.getScreenCoordinates call for a point given as longitude then latitude, and
 * stores onResult as the command's string callback.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class GetScreenCoordinatesCommand(
  latLon: LatLon,
  onResult: (String) -> Unit
) : JsCommand(
    script = "controller.getScreenCoordinates([${latLon.longitude},${latLon.latitude}]);",
    merger = AppendCommandMerger(),
    callback = onResult
)
