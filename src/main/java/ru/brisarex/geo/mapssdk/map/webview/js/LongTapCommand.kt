package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

/** Долгое нажатие */
class LongTapCommand(
  screenLocation: ScreenLocation
) : JsCommand(
    script = "controller.longTap([${screenLocation.x},${screenLocation.y}]);",
    merger = AppendCommandMerger()
)
