/*
 * Offers the new command to every queued command through merge and collects the results into a new
 * list. If any result differs from its original, that list is returned without the new command.
 * Otherwise, as with an empty queue, the new command is appended at the end.
 */
package ru.brisarex.geo.mapssdk.map.webview.merge

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand
import java.util.LinkedList
import java.util.Queue

class MapCommandsReducer {
  fun mergeIntoQueue(queue: Queue<JsCommand>, newCommand: JsCommand): Queue<JsCommand> {
    var queueChanged = false
    val prevElementsMerged = queue.map { it ->
      val q = it.merge(newCommand)
      if (q != it) queueChanged = true
      q
    }
    val merged = LinkedList(prevElementsMerged)
    if (!queueChanged) {
      merged.add(newCommand)
    }
    return merged
  }
}
