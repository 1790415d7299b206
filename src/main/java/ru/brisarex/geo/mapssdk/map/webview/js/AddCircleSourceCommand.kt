/*
 * Builds a script that calls controller.addCircleSource with the center as longitude then
 * latitude, then the radius, the step count and the escaped id.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddCircleSourceCommand(
  center: LatLon,
  radius: Double,
  steps: Int,
  id: String
) : JsCommand(
    script = "controller.addCircleSource([${center.longitude}, ${center.latitude}], $radius, $steps, '${escapeJs(id)}');",
    merger = AppendCommandMerger()
)

private fun escapeJs(value: Any?): String = buildString {
  for (c in value.toString()) {
    when {
      c == '\\' || c == '\'' || c == '"' -> append('\\').append(c)
      c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
      else -> append(c)
    }
  }
}
