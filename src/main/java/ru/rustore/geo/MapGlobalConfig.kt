package ru.rustore.geo

import ru.brisarex.geo.mapssdk.getMapGlobalConfig
import ru.brisarex.geo.mapssdk.setMapGlobalConfig
import ru.rustore.geo.internal.toCommonMapStartOptions
import ru.rustore.geo.internal.toCommonMapViewConfig

/**
 * Static entry points that write to the SDK-wide configuration.
 */
class MapGlobalConfig {
    companion object {
        fun setMapGlobalConfig(globalConfig: MapViewConfig) {
            setMapGlobalConfig(globalConfig.toCommonMapViewConfig())
        }

        /**
         * Mutates the current global config in place rather than replacing it.
         */
        fun setMapStartOptions(startOptions: MapStartOptions2) {
            getMapGlobalConfig().setStartOptions(startOptions.toCommonMapStartOptions())
        }
    }

}
