/*
 * Lists the event type names the map page sends in JSON. Moshi's built-in enum handling maps each
 * @Json name to its constant, since no adapter is generated.
 */
package ru.brisarex.geo.mapssdk.map.webview;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = false)
public enum JsEventType {
  None,
  @Json(name = "move") Move,
  @Json(name = "moveStart") MoveStart,
  @Json(name = "moveEnd") MoveEnd,
  @Json(name = "zoom") Zoom,
  @Json(name = "zoomStart") ZoomStart,
  @Json(name = "zoomEnd") ZoomEnd,
  @Json(name = "rotate") Rotate,
  @Json(name = "rotateStart") RotateStart,
  @Json(name = "rotateEnd") RotateEnd,
  @Json(name = "touch") Touch,
  @Json(name = "clickOnMarker") OnMarkerClicked,
  @Json(name = "clickOnCluster") OnClusterClicked,
  @Json(name = "allResourcesLoaded") AllResourcesLoaded,
  @Json(name = "longPress") LongPress,
  @Json(name = "load") Load,
  @Json(name = "styleLoad") StyleLoad,
}
