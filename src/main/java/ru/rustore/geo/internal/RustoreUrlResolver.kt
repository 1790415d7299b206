package ru.rustore.geo.internal

import ru.brisarex.geo.mapssdk.IUrlResolver

/**
 * Returns fixed endpoints and holds no state, so every instance gives the same URLs.
 */
class RustoreUrlResolver : IUrlResolver {

    override fun getApiBaseUrl(): String {
        return API_URL
    }

    override fun getTilesBaseUrl(): String {
        return TILES_URL
    }

    /**
     * Public constants, so code outside the resolver can read the same addresses.
     */
    companion object {
        const val API_URL = "https://api.maps.example"
        const val TILES_URL = "https://tiles.maps.example/mobile.html"
    }
}
