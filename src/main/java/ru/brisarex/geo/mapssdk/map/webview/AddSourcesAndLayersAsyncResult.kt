/*
 * Carries the two Base64 strings, sources and layers, from the asyncRunner encoding step to the JS
 * command.
 */
package ru.brisarex.geo.mapssdk.map.webview

internal data class AddSourcesAndLayersAsyncResult(

    private val sources: String,

    private val layers: String

) {
    val sourcesJson: String
        get() = sources

    val layersJson: String
        get() = layers
}
