/*
 * Builds a controller.addCluster call from the marker data, id, cluster radius, icon name and
 * label, with each string escaped for single quotes.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class AddClusterCommand(
  markersData: String,
  id: String,
  clusterRadius: Int,
  label: String?,
  iconName: String?
) : JsCommand(
    script = "controller.addCluster('${escapeJs(markersData)}', '${escapeJs(id)}', $clusterRadius, '${escapeJs(iconName)}', '${escapeJs(label)}');",
    merger = AppendCommandMerger()
)

/**
 * A null label or icon name goes through toString and is written as the text null inside quotes,
 * not as a JS null.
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
