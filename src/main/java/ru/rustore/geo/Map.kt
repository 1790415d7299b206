/*
 * Exposes a MapController through this package's own data types. Each argument is converted with a
 * toCommon helper before the call is delegated, and each result or callback argument is converted
 * back with a toRustore helper. The class keeps no state beyond its three constructor controllers,
 * so call order and timing rules are those of the underlying controllers. Every method except
 * setMapFollowMode delegates to mapController. Listener setters register a wrapping lambda rather
 * than the caller's own, so listeners are cleared through the matching remove methods instead of
 * by passing the lambda back.
 */
package ru.rustore.geo

import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.map.MapController
import ru.rustore.geo.data.Cluster
import ru.rustore.geo.data.LatLon
import ru.rustore.geo.data.LocationSource
import ru.rustore.geo.data.MapBounds
import ru.rustore.geo.data.MapCameraOptions
import ru.rustore.geo.data.MapCommonEvent
import ru.rustore.geo.data.MapError
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MapMode
import ru.rustore.geo.data.MapStyle
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.OrientationSource
import ru.rustore.geo.data.ScreenLocation
import ru.rustore.geo.data.layers.Layer
import ru.rustore.geo.data.layers.MapDataSource
import ru.rustore.geo.internal.toCommonCluster
import ru.rustore.geo.internal.toCommonLatLon
import ru.rustore.geo.internal.toCommonLayer
import ru.rustore.geo.internal.toCommonMapCameraOptions
import ru.rustore.geo.internal.toCommonMapDataSource
import ru.rustore.geo.internal.toCommonMapLocation
import ru.rustore.geo.internal.toCommonMapMode
import ru.rustore.geo.internal.toCommonMapStyle
import ru.rustore.geo.internal.toCommonMarkerEntity
import ru.rustore.geo.internal.toCommonScreenLocation
import ru.rustore.geo.internal.toRustoreLatLon
import ru.rustore.geo.internal.toRustoreMapBounds
import ru.rustore.geo.internal.toRustoreMapCommonEvent
import ru.rustore.geo.internal.toRustoreMapError
import ru.rustore.geo.internal.toRustoreMapLocation
import ru.rustore.geo.internal.toRustoreScreenLocation

/**
 * The map controller must already exist; the location-button and compass controllers default to
 * null, and only setMapFollowMode reads them.
 */
class Map(
    private val mapController: MapController,
    private val myLocationBtnController: MyLocationBtnController? = null,
    private val compassController: CompassController? = null,
) {

    fun addCluster(cluster: Cluster) {
        mapController.addCluster(cluster.toCommonCluster())
    }

    fun addLayer(layer: Layer) {
        mapController.addLayer(layer.toCommonLayer())
    }

    fun addMapDataSource(source: MapDataSource) {
        mapController.addMapDataSource(source.toCommonMapDataSource())
    }

    fun addMarker(marker: MarkerEntity) {
        mapController.addMarker(marker.toCommonMarkerEntity())
    }

    /**
     * The list is converted element by element with map, so order is kept and an empty list is
     * forwarded as an empty list.
     */
    fun addMarkers(markers: List<MarkerEntity>) {
        mapController.addMarkers(markers.map { it.toCommonMarkerEntity() })
    }

    /**
     * Errors arrive in the controller's type and are converted with toRustoreMapError before the
     * caller's lambda runs; this class offers no matching remove method.
     */
    fun addOnErrorListener(onErrorListener: ((error: MapError) -> Unit)) {
        mapController.addOnErrorListener {
            onErrorListener.invoke(it.toRustoreMapError())
        }
    }

    /**
     * Sources and layers are converted as two separate lists and handed over in one call, each
     * keeping its original order.
     */
    fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        mapController.addSourcesAndLayers(
            sources.map { it.toCommonMapDataSource() },
            layers.map { it.toCommonLayer() }
        )
    }

    fun changeStyle(style: MapStyle) {
        mapController.changeStyle(style.toCommonMapStyle())
    }

    fun enableDragPan(enabled: Boolean) {
        mapController.enableDragPan(enabled)
    }

    fun enableZoomRotate(enabled: Boolean) {
        mapController.enableZoomRotate(enabled)
    }

    /**
     * Corners are positional: northWest first, then southEast. Swapping the arguments swaps the
     * corners the controller receives.
     */
    fun fitBounds(northWest: LatLon, southEast: LatLon, animate: Boolean) {
        mapController.fitBounds(
            northWest.toCommonLatLon(),
            southEast.toCommonLatLon(),
            animate
        )
    }

    /**
     * A null duration is forwarded unchanged, and the default camera options are a fresh
     * MapCameraOptions() built on each call, then converted.
     */
    fun flyTo(
        latLon: LatLon,
        animate: Boolean,
        duration: Int? = null,
        cameraOptions: MapCameraOptions = MapCameraOptions(),
    ) {
        mapController.flyTo(
            latLon.toCommonLatLon(),
            animate,
            duration,
            cameraOptions.toCommonMapCameraOptions()
        )
    }

    /**
     * Bearing, scale and zoom are returned exactly as the controller gives them, with null meaning
     * the controller had no value.
     */
    fun getBearing(): Double? {
        return mapController.getBearing()
    }

    fun getCenterCoordinates(): LatLon? {
        // The safe call skips conversion when the controller returns null, so the caller gets null
        // rather than a converted empty value.
        return mapController.getCenterCoordinates()?.toRustoreLatLon()
    }

    /**
     * The answer comes through onResult, not a return value; the screen point and map location are
     * both converted before the caller sees them.
     */
    fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) {
        mapController.getCoordinates(
            point.toCommonScreenLocation(),
            { screenLocation, mapLocation ->
                onResult(screenLocation.toRustoreScreenLocation(), mapLocation.toRustoreMapLocation())
            }
        )
    }

    fun getCurrentLocationMarkerColor(): String? {
        return mapController.getCurrentLocationMarkerColor()
    }

    fun getMapBounds(): MapBounds? {
        // As with the centre, a null from the controller short-circuits the toRustoreMapBounds
        // conversion.
        return mapController.getMapBounds()?.toRustoreMapBounds()
    }

    fun getScale(): Double? {
        return mapController.getScale()
    }

    fun getZoom(): Double? {
        return mapController.getZoom()
    }

    fun hidePopUp(markerId: String) {
        mapController.hidePopUp(markerId)
    }

    /**
     * The duration here is a Double, while flyTo takes an optional Int; both are passed through
     * without scaling.
     */
    fun moveMarker(id: String, location: MapLocation, animate: Boolean, duration: Double) {
        mapController.moveMarker(
            id,
            location.toCommonMapLocation(),
            animate,
            duration
        )
    }

    fun removeAllMarkers() {
        mapController.removeAllMarkers()
    }

    fun removeCluster(id: String) {
        mapController.removeCluster(id)
    }

    fun removeLayer(layerId: String) {
        mapController.removeLayer(layerId)
    }

    fun removeMapCommonEventsListener() {
        mapController.removeMapCommonEventsListener()
    }

    fun removeMarker(id: String) {
        mapController.removeMarker(id)
    }

    fun removeMarkerClickListener() {
        mapController.removeMarkerClickListener()
    }

    fun removeOnMapMoveListener() {
        mapController.removeOnMapMoveListener()
    }

    fun removeSource(sourceId: String) {
        mapController.removeSource(sourceId)
    }

    fun removeZoomChangedListener() {
        mapController.removeZoomChangedListener()
    }

    /**
     * Animation defaults to true here, unlike setCenter and setCenterWithZoom, where the caller
     * must choose.
     */
    fun setBearing(bearing: Float, animate: Boolean = true) {
        mapController.setBearing(bearing, animate)
    }

    fun setCenter(center: MapLocation, animate: Boolean) {
        mapController.setCenter(
            center.toCommonMapLocation(),
            animate
        )
    }

    fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animate: Boolean) {
        mapController.setCenterWithZoom(
            mapLocation.toCommonMapLocation(),
            zoom,
            animate
        )
    }

    fun setCurrentLocationHidden(hidden: Boolean) {
        mapController.setCurrentLocationHidden(hidden)
    }

    fun setCurrentLocationMarkerColor(hex: String) {
        mapController.setCurrentLocationMarkerColor(hex)
    }

    fun setDriveMode(enabled: Boolean) {
        mapController.setDriveMode(enabled)
    }

    fun setLocationSource(source: LocationSource) {
        // The caller's source is wrapped in LocationSourceAdapter so that the controller receives
        // a fresh adapter object, not the caller's instance.
        mapController.setLocationSource(LocationSourceAdapter(source))
    }

    fun setMapCommonEventsListener(listener: ((event: MapCommonEvent) -> Unit)) {
        mapController.setMapCommonEventsListener {
            listener.invoke(it.toRustoreMapCommonEvent())
        }
    }

    /**
     * The mode is converted separately for each present controller; if both are null the call does
     * nothing, and mapController is never touched.
     */
    fun setMapFollowMode(mode: MapMode) {
        myLocationBtnController?.setMode(mode.toCommonMapMode())
        compassController?.setMode(mode.toCommonMapMode())
    }

    fun setMinMaxZoom(minZoom: Float, maxZoom: Float) {
        mapController.setMinMaxZoom(minZoom, maxZoom)
    }

    /**
     * Unlike setPadding, this takes no animate flag.
     */
    fun setNextPadding(
        top: Double,
        left: Double,
        bottom: Double,
        right: Double,
    ) {
        mapController.setNextPadding(top, left, bottom, right)
    }

    /**
     * The cluster click callback receives only the converted location, not a cluster id.
     */
    fun setOnClusterClickListener(onCLickListener: ((event: MapLocation) -> Unit)) {
        mapController.setOnClusterClickListener {
            onCLickListener.invoke(it.toRustoreMapLocation())
        }
    }

    fun setOnMapClickListener(onClickListener: ((point: MapLocation, screen: ScreenLocation) -> Unit)) {
        mapController.setOnMapClickListener { point, screen ->
            onClickListener.invoke(point.toRustoreMapLocation(), screen.toRustoreScreenLocation())
        }
    }

    fun setOnMapLongClickListener(onClickListener: ((point: MapLocation, screen: ScreenLocation) -> Unit)) {
        mapController.setOnMapLongClickListener { point, screen ->
            onClickListener.invoke(point.toRustoreMapLocation(), screen.toRustoreScreenLocation())
        }
    }

    /**
     * Each move event converts the point and the bounds, while the zoom passes through as a plain
     * Double.
     */
    fun setOnMapMoveListener(onMapMoveListener: ((point: MapLocation, zoom: Double, bounds: MapBounds) -> Unit)) {
        mapController.setOnMapMoveListener { point, zoom, bounds ->
            onMapMoveListener.invoke(point.toRustoreMapLocation(), zoom, bounds.toRustoreMapBounds())
        }
    }

    fun setOnMarkerClickListener(onCLickListener: ((id: String, location: MapLocation) -> Unit)) {
        mapController.setOnMarkerClickListener { id, location ->
            onCLickListener.invoke(id, location.toRustoreMapLocation())
        }
    }

    /**
     * This is the only listener setter that hands the caller's lambda to the controller directly,
     * since both of its arguments are already plain Doubles.
     */
    fun setOnZoomChangedListener(listener: ((currentZoom: Double, prevZoom: Double) -> Unit)) {
        mapController.setOnZoomChangedListener(listener)
    }

    fun setOrientationSource(source: OrientationSource) {
        // The orientation source is wrapped like the location source, here in
        // OrientationSourceAdapter.
        mapController.setOrientationSource(OrientationSourceAdapter(source))
    }

    fun setPadding(
        top: Double,
        left: Double,
        bottom: Double,
        right: Double,
        animate: Boolean = true
    ) {
        mapController.setPadding(top, left, bottom, right, animate)
    }

    fun setZoom(zoom: Float, animate: Boolean = true) {
        mapController.setZoom(zoom, animate)
    }

    fun showPopUp(markerId: String, content: String) {
        mapController.showPopUp(markerId, content)
    }

    /**
     * This is the reverse of getCoordinates: a geographic coordinate is turned into a screen point
     * by the controller's getScreenCoordinates, and both values come back converted through
     * onResult.
     */
    fun viewPointByCoordinates(
        latLon: LatLon,
        onResult: (point: LatLon, screen: ScreenLocation) -> Unit,
    ) {
        mapController.getScreenCoordinates(
            latLon.toCommonLatLon(),
            { point, screen ->
                onResult(point.toRustoreLatLon(), screen.toRustoreScreenLocation())
            },
        )
    }

    /**
     * Called with no arguments, zoomIn() passes delta 0.5f and animate true; zoomOut uses the same
     * defaults.
     */
    fun zoomIn(delta: Float = 0.5f, animate: Boolean = true) {
        mapController.zoomIn(delta, animate)
    }

    fun zoomOut(delta: Float = 0.5f, animate: Boolean = true) {
        mapController.zoomOut(delta, animate)
    }
}
