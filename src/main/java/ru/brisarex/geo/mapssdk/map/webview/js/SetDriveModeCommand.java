/*
 * Builds the JavaScript call that turns drive mode on or off, merged through an
 * AppendCommandMerger.
 */
package ru.brisarex.geo.mapssdk.map.webview.js;

import ru.brisarex.geo.mapssdk.map.webview.merge.AppendCommandMerger;

public final class SetDriveModeCommand extends JsCommand {
  public SetDriveModeCommand(final boolean driveMode) {
    super(
        "controller.setDriveMode("+driveMode+");",
        new AppendCommandMerger(),
        null
    );
  }
}
