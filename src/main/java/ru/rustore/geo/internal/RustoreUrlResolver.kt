package ru.rustore.geo.internal

import android.content.Context
import ru.brisarex.geo.mapssdk.IUrlResolver
import ru.rustore.geo.R

/**
 * The map endpoints come from a setting: the system properties "maps.api.url" and "maps.tiles.url"
 * when set, else the resources maps_api_url and maps_tiles_url.
 */
class RustoreUrlResolver(private val context: Context) : IUrlResolver {

    override fun getApiBaseUrl(): String {
        return System.getProperty(API_URL) ?: context.getString(R.string.maps_api_url)
    }

    override fun getTilesBaseUrl(): String {
        return System.getProperty(TILES_URL) ?: context.getString(R.string.maps_tiles_url)
    }

    /**
     * Public constants, so code outside the resolver can read the same settings.
     */
    companion object {
        const val API_URL = "maps.api.url"
        const val TILES_URL = "maps.tiles.url"
    }
}
