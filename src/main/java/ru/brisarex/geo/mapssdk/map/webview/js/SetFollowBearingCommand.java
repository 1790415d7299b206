/*
 * Builds the JavaScript call that turns bearing following on or off, merged through an
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger;

public final class SetFollowBearingCommand extends JsCommand {
  public SetFollowBearingCommand(final boolean followBearing) {
    super(
        "controller.setFollowBearing("+followBearing+");",
        new AppendCommandMerger(),
        null
    );
  }
}
