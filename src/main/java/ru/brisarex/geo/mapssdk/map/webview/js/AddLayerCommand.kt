/*
 * Builds a controller.addLayer call that links a layer id to a source id, with the rendering type
 * and paint settings passed as escaped strings.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddLayerCommand(
  layerId: String,
  sourceId: String,
  renderingType: String,
  paintSettings: String
) : JsCommand(
    script = "controller.addLayer('${escapeJs(layerId)}', '${escapeJs(sourceId)}', '${escapeJs(renderingType)}', '${escapeJs(paintSettings)}');",
    merger = AppendCommandMerger()
)

/**
 * Quotes and backslashes get a leading backslash, so a value like it's stays one literal: it\'s.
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
