/*
 * Builds a controller.removeCluster script call for the given id, paired with AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class RemoveClusterCommand(id: String) : JsCommand("controller.removeCluster('${id}');", AppendCommandMerger())
