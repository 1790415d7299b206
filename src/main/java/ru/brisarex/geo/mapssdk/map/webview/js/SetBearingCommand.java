/*
 * Builds the JavaScript call setting the map bearing with an animate flag; a bearing of 90f is
 * written as 90.0.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetBearingCommand extends JsCommand {
  public SetBearingCommand(final float bearing, final boolean animate) {
    super(
        "controller.setBearing("+bearing+", "+animate+");",
        new DefaultMerge(),
        null
    );
  }
}
