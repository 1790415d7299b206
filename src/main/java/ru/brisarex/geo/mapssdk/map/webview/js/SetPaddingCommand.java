/*
 * Builds the JavaScript call applying padding as an object literal, followed by an animate flag.
 * The side order is top, left, right, bottom, which differs from CSS order, so arguments must be
 * passed in that order.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetPaddingCommand extends JsCommand {
  public SetPaddingCommand(final double top, final double left,
                            final double right, final double bottom,
                            final boolean animate) {
    super(
        "controller.setPadding({top: "+top+", left: "+left+", right: "+right+", bottom: "+bottom+"}, "+animate
            +");",
        new DefaultMerge(),
        null
    );
  }
}
