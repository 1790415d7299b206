/*
 * Builds a controller.addMarker call from the marker's id, its position as longitude then
 * latitude, the z-index, the alignment value, the size and the alignment offsets.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddMarkerCommand(
  coordinates: MapLocation,
  mapMarker: MapMarker,
  zIndex: Int,
) : JsCommand(
    script = "controller.addMarker('${escapeJs(mapMarker.id)}', [${coordinates.longitude}, ${coordinates.latitude}], '${zIndex}','${escapeJs(mapMarker.alignment.value)}', ${mapMarker.width}, ${mapMarker.height}, ${mapMarker.alignment._offsetX}, ${mapMarker.alignment._offsetY});",
    merger = AppendCommandMerger()
)

/**
 * Characters below space and the line-separator code points U+2028 and U+2029 become four-digit
 * hex escapes, so the script stays on one line.
 */
private fun escapeJs(value: Any?): String = buildString {
  for (c in value.toString()) {
    when {
      c == '\\' || c == '\'' || c == '"' -> append('\\').append(c)
      c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
      else -> append(c)
    }
  }
}
