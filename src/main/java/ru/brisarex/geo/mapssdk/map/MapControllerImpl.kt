/*
 * Serves the MapController API by forwarding nearly every call, with its arguments unchanged, to
 * the MapViewDelegate. Markers, clusters, sources, layers, camera, padding, listeners and
 * lifecycle calls all go through that one delegate. Error listeners instead go to the
 * ErrorDispatcher, and the two source setters reach into the event buses, which are held only as
 * the EventBus2 type. The class keeps no state beyond its five constructor references, so any
 * required order of calls comes from the delegate, not from this class.
 */
package ru.brisarex.geo.mapssdk.map

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.mapssdk.currentlocation.marker.LocationMarker
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.MagnetometerEventBus

/**
 * The buses are typed as EventBus2, but setLocationSource and setOrientationSource cast them to
 * LocationEventBus and MagnetometerEventBus, so those concrete types must be passed or those two
 * methods throw ClassCastException. myLocationMarker is used only by setLocationSource.
 */
class MapControllerImpl(
    private val mapView: MapViewDelegate,
    private val locationEventBus: EventBus2<MapLocation>,
    private val orientationEventBus: EventBus2<Vector3>,
    private val errorDispatcher: ErrorDispatcher,
    private val myLocationMarker: LocationMarker
) : MapController {
    /**
     * Both bounds are passed through as given; nothing here checks that minZoom is at most
     * maxZoom.
     */
    override fun setMinMaxZoom(minZoom: Float, maxZoom: Float) = mapView.setMinMaxZoom(
        minZoom,
        maxZoom
    )

    override fun addMarker(marker: MarkerEntity) = mapView.addMarker(marker)
    override fun addMarkers(markers: List<MarkerEntity>) = mapView.addMarkers(markers)

    override fun removeMarker(id: String) = mapView.removeMarker(id)

    override fun removeAllMarkers() = mapView.removeAllMarkers()

    /**
     * The listener receives the clicked marker's id together with a MapLocation and is handed to
     * the delegate without wrapping; removeMarkerClickListener is its counterpart.
     */
    override fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {
        mapView.setOnMarkerClickListener(onCLickListener)
    }

    override fun removeMarkerClickListener() = mapView.removeMarkerClickListener()

    override fun addCluster(cluster: Cluster) = mapView.addCluster(cluster)

    override fun removeCluster(id: String) = mapView.removeCluster(id)

    override fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        this.mapView.addSourcesAndLayers(
            sources,
            layers
        )
    }

    override fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {
        mapView.setOnClusterClickListener(onCLickListener)
    }

    override fun removeClusterClickListener() = mapView.removeClusterClickListener()
    override fun setCurrentLocationMarkerColor(hex: String) =
        mapView.setCurrentLocationMarkerColor(hex)

    /**
     * Getters in this class return whatever nullable value the delegate reports, so a null reaches
     * the caller with no default substituted.
     */
    override fun getCurrentLocationMarkerColor(): String? = mapView.getCurrentLocationMarkerColor()

    override fun getZoom(): Double? = mapView.getZoom()
    /**
     * The name differs from the delegate's getMapScale, but the value is returned as is.
     */
    override fun getScale(): Double? = mapView.getMapScale()
    /**
     * Unlike setPadding further down, this variant takes no animated flag; the insets go out in
     * left, top, right, bottom order, the same order setPadding uses.
     */
    override fun setNextPadding(left: Double, top: Double, right: Double, bottom: Double) =
        mapView.setNextPadding(
            left,
            top,
            right,
            bottom
        )

    override fun getMapBounds(): MapBounds? {
        return mapView.getMapBounds()
    }

    override fun setDriveMode(enabled: Boolean) = mapView.setDriveMode(enabled)

    /**
     * onMapReady is passed to the delegate untouched, so when it runs is decided there; the
     * lifecycle methods below also forward with no bookkeeping here.
     */
    override fun onCreate(onMapReady: () -> Unit) {
        mapView.onCreate(onMapReady)
    }

    override fun onResume() {
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
    }

    override fun onDestroy() {
        mapView.onDestroy()
    }

    override fun zoomIn(zoom: Float, animated: Boolean) =
        mapView.zoomIn(zoom, animated)

    override fun zoomOut(zoom: Float, animated: Boolean) =
        mapView.zoomOut(zoom, animated)

    /**
     * duration is nullable and forwarded as is, so a null reaches the delegate rather than being
     * replaced; moveMarker, by contrast, takes a non-null Double.
     */
    override fun flyTo(latLon: LatLon, animated: Boolean, duration: Int?, cameraOptions: MapCameraOptions) =
        mapView.flyTo(latLon, animated, duration, cameraOptions)

    override fun setCenter(center: MapLocation, animated: Boolean) {
        mapView.setCenter(center, animated)
    }

    override fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean) =
        mapView.setCenterWithZoom(mapLocation, zoom, animated)

    override fun getCenterCoordinates(): LatLon? {
        return mapView.getCenterCoordinates()
    }

    /**
     * The result arrives through the callback, whose first argument is the queried point, so each
     * answer can be matched to its request.
     */
    override fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) =
        mapView.getCoordinates(point, onResult)

    /**
     * Same pattern in reverse: the queried LatLon is passed to the callback together with its
     * ScreenLocation.
     */
    override fun getScreenCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) =
        mapView.getScreenCoordinates(latLon, onResult)

    override fun setCurrentLocationHidden(hidden: Boolean) =
        mapView.setCurrentLocationHidden(hidden)

    override fun setCurrentLocation(mapLocation: MapLocation) =
        mapView.setCurrentLocation(mapLocation)

    /**
     * The source is set on the bus first and only then is the marker attached, so attach runs once
     * the bus already holds the new source. Each call repeats both steps, including attach.
     */
    override fun setLocationSource(source: LocationSource) {
        (locationEventBus as LocationEventBus).setLocationSource(source)
        myLocationMarker.attach()
    }

    /**
     * Error listeners are registered with the ErrorDispatcher, not with the map delegate.
     */
    override fun addOnErrorListener(onErrorListener: (MapError) -> Unit) =
        errorDispatcher.addErrorListener(onErrorListener)

    /**
     * Same cast rule as for location: only a MagnetometerEventBus is accepted, and nothing else is
     * notified of the change.
     */
    override fun setOrientationSource(source: OrientationSource) {
        (orientationEventBus as MagnetometerEventBus).setOrientationSource(source)
    }

    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) =
        mapView.setMapCommonEventsListener(listener)

    override fun removeMapCommonEventsListener() =
        mapView.removeMapCommonEventsListener()

    /**
     * The listener receives a MapLocation, a scale value and a MapBounds and is handed to the
     * delegate as is; removeOnMapMoveListener is its counterpart.
     */
    override fun setOnMapMoveListener(onMapMoveListener: (MapLocation, scale: Double, MapBounds) -> Unit) =
        mapView.setOnMapMoveListener(onMapMoveListener)

    override fun removeOnMapMoveListener() =
        mapView.removeOnMapMoveListener()

    /**
     * The listener takes two Double values whose meaning is set by the delegate; this method only
     * forwards it.
     */
    override fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) =
        mapView.setOnZoomChangedListener(listener)

    override fun removeZoomChangedListener() =
        mapView.removeZoomChangedListener()

    override fun setZoom(zoom: Float, animated: Boolean) = mapView.setZoom(zoom, animated)

    override fun setOnMapClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) =
        mapView.setOnMapClickListener(onCLickListener)

    override fun setOnMapLongClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) =
        mapView.setOnMapLongClickListener(onCLickListener)

    override fun getBearing(): Double? {
        return mapView.getBearing()
    }

    override fun setBearing(bearing: Float, animated: Boolean) =
        mapView.setBearing(bearing, animated)

    override fun showPopUp(markerId: String, content: String) =
        mapView.showPopUp(
            markerId,
            content
        )

    /**
     * duration here is a non-null Double, whereas flyTo takes a nullable Int; each is forwarded in
     * its own type with no conversion.
     */
    override fun moveMarker(id: String, location: MapLocation, animated: Boolean, duration: Double) = mapView.moveMarker(
        id,
        location,
        animated,
        duration
    )

    override fun hidePopUp(markerId: String) = mapView.hidePopUp(markerId)
    override fun addMapDataSource(mapDataSource: MapDataSource) = mapView.addMapDataSource(mapDataSource)

    override fun removeSource(sourceId: String) = mapView.removeSource(sourceId)

    override fun addLayer(layer: Layer) = mapView.addLayer(layer)

    override fun removeLayer(layerId: String) = mapView.removeLayer(layerId)

    /**
     * This is the animated counterpart of setNextPadding; the insets are forwarded in the same
     * order, with animated last.
     */
    override fun setPadding(
        left: Double,
        top: Double,
        right: Double,
        bottom: Double,
        animated: Boolean
    ) = mapView.setPadding(
        left,
        top,
        right,
        bottom,
        animated
    )

    override fun enableZoomRotate(enabled: Boolean) = mapView.enableZoomRotate(enabled)

    override fun enableDragPan(enabled: Boolean) = mapView.enableDragPan(enabled)

    /**
     * The box is given as the north-west corner and then the south-east corner; this class does
     * not check their order.
     */
    override fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) =
        mapView.fitBounds(northWest, southEast, animated)

    /**
     * The style is forwarded straight through, and this class keeps no record of the current
     * style.
     */
    override fun changeStyle(style: MapStyle) = mapView.changeStyle(style)
}
