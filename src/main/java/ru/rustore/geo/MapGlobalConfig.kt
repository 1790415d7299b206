/*
 * Writes this package's configuration types into the SDK-wide mapGlobalConfig. setMapStartOptions
 * changes the startOptions of the current global object, so a later setMapGlobalConfig swaps in a
 * whole new object.
 */
package ru.rustore.geo

import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.rustore.geo.internal.toCommonMapStartOptions
import ru.rustore.geo.internal.toCommonMapViewConfig

class MapGlobalConfig {
    companion object {
        fun setMapGlobalConfig(globalConfig: MapViewConfig) {
            mapGlobalConfig = globalConfig.toCommonMapViewConfig()
        }

        fun setMapStartOptions(startOptions: MapStartOptions) {
            mapGlobalConfig.startOptions = startOptions.toCommonMapStartOptions()
        }
    }

}
