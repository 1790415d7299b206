/*
 * Builds a controller.addSourcesAndLayers call from two escaped strings. Unlike the other add
 * commands, it pairs the call with DefaultMerge rather than AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge

class AddSourcesAndLayersCommand(
  sourcesBase64String: String,
  layersBase64String: String
) : JsCommand(
    script = "controller.addSourcesAndLayers('${escapeJs(sourcesBase64String)}', '${escapeJs(layersBase64String)}');",
    merger = DefaultMerge()
)

/**
 * Escaping a string made only of letters, digits, plus, slash and equals leaves it unchanged.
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
