/*
 * Folds a later zoom command into a queued ZoomInCommand; any other current type fails the cast
 * with ClassCastException. A zoom in adds, and a zoom out subtracts, e.g. ZoomIn(2) then
 * ZoomOut(1) gives ZoomIn(1), taking the newer animate flag. A SetZoomCommand replaces it, and
 * other commands leave it as is.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoomCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomInCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOutCommand

class ZoomInMerge : BinaryMerger() {

  override fun merge(current: JsCommand, newCommand: JsCommand): JsCommand {
    val zoomInCommand = (current as ZoomInCommand)
    return when (newCommand) {
      is ZoomInCommand -> ZoomInCommand(zoomInCommand.zoom + newCommand.zoom, newCommand.animate)
      is ZoomOutCommand -> ZoomInCommand(zoomInCommand.zoom - newCommand.zoom, newCommand.animate)
      is SetZoomCommand -> newCommand
      else -> current // Ignore irrelevant commands.
    }
  }

}
