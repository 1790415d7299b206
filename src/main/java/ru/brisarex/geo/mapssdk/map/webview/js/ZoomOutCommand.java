/*
 * Builds the JavaScript call that zooms out by the given amount with an animate flag, merged
 * through ZoomOutMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.ZoomOutMerge;

public final class ZoomOutCommand extends JsCommand {

  public ZoomOutCommand(final float zoom, final boolean animate) {
    super(
        "controller.zoomOut("+zoom+", "+animate+");",
        new ZoomOutMerge(),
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
