/*
 * Folds a later zoom command into a queued ZoomOutCommand; any other current type fails the cast
 * with ClassCastException. A zoom out adds, and a zoom in subtracts, e.g. ZoomOut(3) then
 * ZoomIn(1) gives ZoomOut(2), taking the newer animate flag. A SetZoomCommand replaces it, and
 * other commands leave it as is.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoomCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomInCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOutCommand

class ZoomOutMerge : BinaryMerger() {

  override fun merge(current: JsCommand, newCommand: JsCommand): JsCommand {
    val zoomOutCommand = (current as ZoomOutCommand)
    return when (newCommand) {
      is ZoomInCommand -> ZoomOutCommand(zoomOutCommand.zoom - newCommand.zoom, newCommand.animate)
      is ZoomOutCommand -> ZoomOutCommand(zoomOutCommand.zoom + newCommand.zoom, newCommand.animate)
      is SetZoomCommand -> newCommand
      else -> current // Ignore irrelevant commands.
    }
  }

}
