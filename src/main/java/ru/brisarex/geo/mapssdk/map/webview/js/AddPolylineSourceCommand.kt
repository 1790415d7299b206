/*
 * Builds a controller.addPolylineSource call with the escaped source text and id. isReplace
 * defaults to false and is written as the bare literal true or false.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddPolylineSourceCommand(
    source: String,
    id: String,
    isReplace: Boolean = false
) : JsCommand(
    script = "controller.addPolylineSource('${escapeJs(source)}','${escapeJs(id)}', $isReplace);",
    merger = AppendCommandMerger()
)

/**
 * Uses the same escaping as the other command files, and each of those files keeps its own private
 * copy.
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
