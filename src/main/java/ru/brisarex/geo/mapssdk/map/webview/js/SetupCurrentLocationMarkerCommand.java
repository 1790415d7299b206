/*
 * Builds the JavaScript call that sets up the current-location marker for a given id, inserting
 * the id into a single-quoted string literal.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetupCurrentLocationMarkerCommand extends JsCommand {
  public SetupCurrentLocationMarkerCommand(final String markerId) {
    super(
        "controller.setupCurrentLocationMarker('"+escapeJsString(markerId)+"');",
        new DefaultMerge(),
        null
    );
  }

  // Keeps the value inside the single-quoted JavaScript string literal
  private static String escapeJsString(final String value) {
    // A null id stays null, and the concatenation then writes it as the text null between the
    // quotes.
    if (value == null) {
      return null;
    }
    // Backslashes are escaped first, so the backslashes added for quotes and line breaks are not
    // doubled; for example, it's becomes it\'s.
    return value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
  }
}
