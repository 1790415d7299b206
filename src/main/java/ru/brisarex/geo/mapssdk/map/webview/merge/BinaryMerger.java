package ru.brisarex.geo.mapssdk.map.webview.merge;

import ru.brisarex.geo.mapssdk.map.webview.js.JsCommand;

/**
 * Merges two JsCommands into a single one.
 */
public abstract class BinaryMerger {

	/**
	 * Implementations return the command that replaces both inputs; previousCommand is the one
	 * already queued and newCommand the one arriving after it.
	 */
	public abstract JsCommand merge(
		JsCommand previousCommand,
		JsCommand newCommand
	);
}
