/*
 * Always returns the queued command unchanged and ignores the new one, so nothing is combined.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand

class AppendCommandMerger : BinaryMerger() {

  override fun merge(current: JsCommand, newCommand: JsCommand): JsCommand =
    current // Just append commands.

}
