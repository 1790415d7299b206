/*
 * Builds the JavaScript call that turns location following on or off, merged through an
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger;

public final class SetFollowLocationCommand extends JsCommand {
  public SetFollowLocationCommand(final boolean followLocation) {
    super(
        "controller.setFollowLocation("+followLocation+");",
        new AppendCommandMerger(),
        null
    );
  }
}
