/*
 * Builds the JavaScript call that zooms in by the given amount with an animate flag, merged
 * through ZoomInMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.ZoomInMerge;

public final class ZoomInCommand extends JsCommand {

  public ZoomInCommand(final float zoom, final boolean animate) {
    super(
        "controller.zoomIn("+zoom+", "+animate+");",
        new ZoomInMerge(),
        null);
    // Keeps the raw zoom and animate values readable through the getters, besides their text
    // inside the script.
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
