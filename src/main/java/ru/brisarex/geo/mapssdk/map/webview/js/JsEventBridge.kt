/*
 * Receives JSON event messages from page JavaScript, parses them with Moshi, converts them to
 * MapEvents and publishes each one by setting the EventBus value.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import android.os.Handler
import android.webkit.JavascriptInterface
import com.squareup.moshi.JsonAdapter
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.map.event.EventConverter
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.MapStopEvent
import ru.brisarex.geo.mapssdk.map.webview.JsonEvent

internal class JsEventBridge(
  private val jsonConverter: EventConverter<JsonEvent>,
  private val adapter: JsonAdapter<JsonEvent>,
  callbackHandler: Handler
) : EventBus<MapEvent>(callbackHandler, MapStopEvent()) {

  /**
   * WebView calls this on its own background thread, not on the main thread. Malformed JSON makes
   * fromJson throw before any value is set.
   */
  @JavascriptInterface
  fun postMessage(msg: String) {
    val event = jsonConverter.convert(adapter.fromJson(msg))
    value = event
  }
}
