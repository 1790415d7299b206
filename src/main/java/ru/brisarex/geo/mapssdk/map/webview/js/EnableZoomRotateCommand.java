/*
 * Builds the JavaScript call that turns zoom and rotate gestures on or off, merged through an
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger;

public final class EnableZoomRotateCommand extends JsCommand {
  public EnableZoomRotateCommand(final boolean enabled) {
    super(
        "controller.enableZoomRotate("+enabled+");",
        new AppendCommandMerger(),
        null
    );
  }
}
