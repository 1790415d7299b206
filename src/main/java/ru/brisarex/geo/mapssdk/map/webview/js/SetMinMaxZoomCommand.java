/*
 * Builds the JavaScript call setting minimum and maximum zoom, passing both values as given
 * without checking their order.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetMinMaxZoomCommand extends JsCommand {
  public SetMinMaxZoomCommand(final float min, final float max) {
    super(
        "controller.setMinMaxZoom("+min+", "+max+");",
        new DefaultMerge(),
        null
    );
  }
}
