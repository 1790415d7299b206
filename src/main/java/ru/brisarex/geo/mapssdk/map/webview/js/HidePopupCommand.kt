/*
 * Builds a controller.hidePopup call for the escaped marker id and merges it through
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

/**
 * Скрыть popup маркера в webview.
 */
class HidePopupCommand(
  markerId: String
) : JsCommand(
    script = "controller.hidePopup('${escapeJs(markerId)}');",
    merger = AppendCommandMerger()
)

/**
 * A single quote in an id such as a'b is written as a\'b, which keeps the literal closed.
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
