/*
 * Pairs an API key with start options; getDefault always returns one shared, mutable instance.
 */
package ru.brisarex.geo.mapssdk

data class MapViewConfig(
    val apiKey: String = "",
    var startOptions: MapStartOptions = MapStartOptions()
) {
    companion object {
        private val DEFAULT = MapViewConfig()

        fun getDefault(): MapViewConfig {
            return DEFAULT
        }
    }
}
