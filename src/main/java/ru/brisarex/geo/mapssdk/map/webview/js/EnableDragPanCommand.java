/*
 * Builds the JavaScript call that turns drag panning on or off, merged through an
 * AppendCommandMerger; true gives controller.enableDragPan(true);.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger;

public final class EnableDragPanCommand extends JsCommand {
  public EnableDragPanCommand(final boolean enabled) {
    super(
        "controller.enableDragPan("+enabled+");",
        new AppendCommandMerger(),
        null
    );
  }
}
