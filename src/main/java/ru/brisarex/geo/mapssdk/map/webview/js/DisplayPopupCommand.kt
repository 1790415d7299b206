/*
 * Builds a controller.displayPopup call from a marker id and popup content. Both are escaped, so
 * content that holds quotes or line breaks stays inside one literal.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

/** Показать popup для маркера в webview */
class DisplayPopupCommand(
  markerId: String,
  content: String,
) : JsCommand(
    script = "controller.displayPopup('${escapeJs(markerId)}', '${escapeJs(content)}');",
    merger = AppendCommandMerger()
)

/**
 * Returns an empty string for empty input.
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
