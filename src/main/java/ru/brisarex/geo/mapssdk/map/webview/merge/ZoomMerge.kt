/*
 * Folds a later zoom command into a queued SetZoomCommand; any other current type fails the cast
 * with ClassCastException. A zoom in adds, and a zoom out subtracts, e.g. SetZoom(10) then
 * ZoomIn(2) gives SetZoom(12), keeping the queued animate flag. A newer SetZoomCommand replaces
 * it, and other commands leave it unchanged.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoomCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomInCommand
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOutCommand

class ZoomMerge : BinaryMerger() {

  override fun merge(current: JsCommand, newCommand: JsCommand): JsCommand {
    val setZoomCommand = (current as SetZoomCommand)
    return when (newCommand) {
      is ZoomInCommand -> SetZoomCommand(setZoomCommand.zoom + newCommand.zoom, setZoomCommand.animate)
      is ZoomOutCommand -> SetZoomCommand(setZoomCommand.zoom - newCommand.zoom, setZoomCommand.animate)
      is SetZoomCommand -> newCommand
      else -> current // Ignore irrelevant commands.
    }
  }

}
