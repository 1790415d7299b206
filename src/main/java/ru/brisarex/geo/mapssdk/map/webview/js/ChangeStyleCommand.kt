/*
 * Builds a controller.changeStyle call with the style's escaped styleName and merges it through
 * DefaultMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge

class ChangeStyleCommand(
  style: MapStyle
) : JsCommand(
    script = "controller.changeStyle('${escapeJs(style.styleName)}');",
    merger = DefaultMerge()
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
