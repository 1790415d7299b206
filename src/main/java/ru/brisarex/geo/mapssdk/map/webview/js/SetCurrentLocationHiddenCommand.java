/*
 * Builds the JavaScript call that hides or shows the current-location marker, merged through
 * DefaultMerge.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetCurrentLocationHiddenCommand extends JsCommand {
  public SetCurrentLocationHiddenCommand(final boolean hidden) {
    super("controller.setCurrentLocationHidden("+hidden+");",
        new DefaultMerge(),
        null);
  }
}
