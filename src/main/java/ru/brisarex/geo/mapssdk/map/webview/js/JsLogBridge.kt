/*
 * Forwards each message that the page posts through this bridge to the logger at debug level.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.webkit.JavascriptInterface
import ru.brisarex.geo.mapssdk.logger.Logger2

class JsLogBridge(
  private val logger: Logger2
) {

  @JavascriptInterface
  fun postMessage(msg: String) {
    logger.debug(msg)
  }
}
