/*
 * Replaces the queued command with the new one only when both have the same concrete class;
 * otherwise keeps the queued one.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand

class DefaultMerge : BinaryMerger() {

  override fun merge(current: JsCommand, newCommand: JsCommand): JsCommand =
    if (newCommand::class == current::class) newCommand else current // Never merge commands of different type

}
