/*
 * Builds a controller.getCoordinates call for screen point x,y and hands onResult to JsCommand as
 * its callback, which receives a string result.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class GetCoordinatesCommand(
  point: ScreenLocation,
  onResult: (String) -> Unit
) : JsCommand(
    script = "controller.getCoordinates([${point.x},${point.y}]);",
    merger = AppendCommandMerger(),
    callback = onResult
)
