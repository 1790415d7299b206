/*
 * Builds the fixed JavaScript call that removes every marker, merged through DefaultMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class RemoveAllMarkersCommand extends JsCommand {
  public RemoveAllMarkersCommand() {
    super(
        "controller.removeAllMarkers();",
        new DefaultMerge(),
        null);
  }
}
