package repository

/**
 * Always hits the network; no cached or fallback list is returned.
 */
suspend fun MapsWorkerImpl.getRegionsOnline(): List<MapImage> {
    return mapsApi.fetchRegionsList()
}
