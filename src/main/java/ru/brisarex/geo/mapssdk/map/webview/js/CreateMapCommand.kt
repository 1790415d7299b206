/*
 * Builds the script that creates the map. It declares a JS variable named map from createMap,
 * passing the API key as accessToken, the base URL, the start center as longitude then latitude,
 * the start style name and the zoom level.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.MapViewConfig
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class CreateMapCommand(
  config: MapViewConfig,
  baseApiUrl: String
) : JsCommand(
    script = "var map = createMap({accessToken: '${escapeJs(config.apiKey)}',baseApiUrl: '${escapeJs(baseApiUrl)}',center: [${config.startOptions.center.longitude}, ${config.startOptions.center.latitude}],style: '${escapeJs(config.startOptions.style.styleName)}',zoom: ${config.startOptions.zoomLevel}});",
    merger = AppendCommandMerger()
)

/**
 * The key, the URL and the style name are escaped, while the numeric fields are written as Kotlin
 * prints them.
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
