/*
 * Builds the JavaScript call that stores padding as an object literal. For example, top 10 with
 * the other sides 0 gives {top: 10.0, left: 0.0, right: 0.0, bottom: 0.0}.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetNextPaddingCommand extends JsCommand {
  public SetNextPaddingCommand(final double top, final double left,
                                final double right, final double bottom) {
    super(
        "controller.setNextPadding({top: "+top+", left: "+left+", right: "+right+", bottom: "+bottom+"});",
        new DefaultMerge(),
        null
    );
  }
}
