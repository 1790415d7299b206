/*
 * Holds a script text, an optional string callback and the merger that combines this command with
 * a later one.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.BinaryMerger

abstract class JsCommand(
  val script: String,
  private val merger: BinaryMerger,
  val callback: ((String) -> Unit)? = null
) {

  /**
   * Delegates to this command's merger, with this command first and the newer command second. The
   * merger of the new command is not consulted.
   */
  fun merge(newCommand: JsCommand): JsCommand {
    return merger.merge(this, newCommand)
  }
}
