/*
 * Builds a controller.removeSource call for the escaped source id and merges it through
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class RemoveSourceCommand(
  sourceId: String
) : JsCommand(
    script = "controller.removeSource('${escapeJs(sourceId)}');",
    merger = AppendCommandMerger()
)

/**
 * An id that contains a backslash, such as a\b, is written as a\\b.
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
