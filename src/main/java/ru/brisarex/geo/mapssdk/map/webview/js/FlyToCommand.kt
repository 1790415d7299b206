/*
 * Builds a controller.flyTo call from a target point, an animate flag, camera options and an
 * optional duration, and merges it through DefaultMerge. The script text is built in the companion
 * so that it can be passed to the superclass constructor.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.mapssdk.map.webview.merge.DefaultMerge

class FlyToCommand(
  latLon: LatLon,
  animate: Boolean,
  cameraOptions: MapCameraOptions,
  duration: Int? = null
) : JsCommand(
    flyToScript(
      latLon,
      animate,
      cameraOptions,
      duration
    ),
    DefaultMerge()
) {

  companion object {

    /**
     * Missing values fall back inside the script: a null zoom becomes controller.map.getZoom(), a
     * null duration becomes 2000, and a null bearing or padding becomes the JS literal null.
     */
    private fun flyToScript(latLon: LatLon, animate: Boolean, cameraOptions: MapCameraOptions, duration: Int?): String {
      return "controller.flyTo({center: [${latLon.longitude}, ${latLon.latitude}], zoom: ${cameraOptions.zoom ?: "controller.map.getZoom()"}, animate: $animate, duration: ${duration ?: 2000}, curve: ${cameraOptions.curve.curve}, bearing: ${cameraOptions.bearing ?: "null"},padding: {top: ${cameraOptions.paddingTop ?: "null"}, left: ${cameraOptions.paddingStart ?: "null"}, right: ${cameraOptions.paddingEnd ?: "null"}, bottom: ${cameraOptions.paddingBottom ?: "null"}}});"
    }
  }
}
