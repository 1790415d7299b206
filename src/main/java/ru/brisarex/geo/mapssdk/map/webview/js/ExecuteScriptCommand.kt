/*
 * Wraps a caller-supplied script unchanged, with no escaping, and merges it through
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger

class ExecuteScriptCommand(
  script: String
) : JsCommand(
    script = script,
    merger = AppendCommandMerger()
)
