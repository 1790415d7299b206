/*
 * Builds a controller.addSource call. The script passes the GeoJSON data first and the source id
 * second, which is the reverse of the constructor's order.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddSourceCommand(
  sourceId: String,
  geojsonData: String,
  isReplace: Boolean = false
) : JsCommand(
    script = "controller.addSource('${escapeJs(geojsonData)}', '${escapeJs(sourceId)}', $isReplace);",
    merger = AppendCommandMerger()
)

/**
 * A backslash inside the GeoJSON is doubled, so escaped sequences in the data survive the parsing
 * of the literal.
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
