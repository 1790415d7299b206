/*
 * Builds the JavaScript call setting an absolute zoom level with an animate flag, merged through
 * ZoomMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.ZoomMerge;

public final class SetZoomCommand extends JsCommand {

  public SetZoomCommand(final float zoom, final boolean animate) {
    super(
        "controller.setZoom("+zoom+", "+animate+");",
        new ZoomMerge(),
        null);
    // Keeps the raw zoom and animate values readable through the getters, in addition to their
    // text inside the script.
    this.zoom = zoom;
    this.animate = animate;
  }

  public final boolean getAnimate() {
    return animate;
  }

  public final float getZoom() {
    return zoom;
  }

  private final boolean animate;
  private final float zoom;
}
