/*
 * Builds the JavaScript call that places the current-location marker. It passes longitude then
 * latitude as an array, followed by bearing, accuracy and a trailing null.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge;

public final class SetCurrentLocationCommand extends JsCommand {
  public SetCurrentLocationCommand(final MapLocation pos) {
    // A null position writes null for all four values, producing setCurrentLocation([null, null],
    // null, null, null);.
    super("controller.setCurrentLocation" +
            "(["+(pos == null ? null : pos.getLongitude())+", "+
            (pos == null ? null : pos.getLatitude()) + "], " +
                (pos == null ? null : pos.getBearing()) + ", " +
                (pos == null ? null : pos.getAccuracy())
        +", null);",
        new DefaultMerge(),
        null);
  }
}
