/*
 * Implements the map view contract on a WebView by turning most calls into JS commands sent
 * through runJsCommand, while map events arrive on webViewEventBus. onCreate must run first: it
 * starts the web map, subscribes onMapEvent and builds the long-press detector that onTouchEvent
 * uses. Sources, layers and clusters are kept in lists and re-sent to the map on every MapEndEvent
 * once a CameraIdleEvent has been seen. Image and JSON encoding goes through asyncRunner; success
 * callbacks issue the command, and failures go to errorDispatcher and logger. External listeners
 * are wrapped as bus subscribers and stored per ListenerKey, so each kind has at most one.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.annotation.DrawableRes
import androidx.core.view.GestureDetectorCompat
import org.koin.core.component.inject
import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.InternalMapError
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapEventType
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource
import ru.brisarex.geo.mapssdk.async.AsyncExecutor
import ru.brisarex.geo.mapssdk.eventbus.EventBus2
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.logger.Logger2
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.CameraIdleEvent
import ru.brisarex.geo.mapssdk.map.event.MapBoundsEvent
import ru.brisarex.geo.mapssdk.map.event.MapEndEvent
import ru.brisarex.geo.mapssdk.map.event.MapMoveEndEvent
import ru.brisarex.geo.mapssdk.map.event.MapPressEvent
import ru.brisarex.geo.mapssdk.map.event.MapReleaseEvent
import ru.brisarex.geo.mapssdk.map.event.MapScrollEvent
import ru.brisarex.geo.mapssdk.map.event.MapStartEvent
import ru.brisarex.geo.mapssdk.map.event.MapStopEvent
import ru.brisarex.geo.mapssdk.map.event.MapTapEvent
import ru.brisarex.geo.mapssdk.map.event.MapZoomEndEvent
import ru.brisarex.geo.mapssdk.map.event.MapEvent
import ru.brisarex.geo.mapssdk.map.event.MarkerClickEvent
import ru.brisarex.geo.mapssdk.map.event.RotateEndEvent
import ru.brisarex.geo.mapssdk.map.event.RotateEvent
import ru.brisarex.geo.mapssdk.map.event.RotateStartEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEndEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomStartEvent
import ru.brisarex.geo.mapssdk.map.webview.js.*
import ru.brisarex.geo.mapssdk.map.webview.utils.MarkerJsonConverter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.BytesBase64Encoder
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageConverter

/**
 * WebView-backed [MapViewDelegate] that drives the map through JS commands.
 */
@SuppressLint("ViewConstructor")
internal class MapWebViewDelegate(
    context: Context,
    attrs: AttributeSet,
    private val webViewEventBus: EventBus2<MapEvent>,
    private val asyncRunner: AsyncExecutor,
    private val imageConverter: MarkerImageConverter,
    private val errorDispatcher: ErrorDispatcher,
    private val propertiesMapAdapter: MapJsonEncoder,
    private val sourcesAndLayersAdapter: JsonListSerializer,
    private val logger: Logger2
) : MapWebView(context, attrs), MapViewDelegate {

    /**
     * Injected rather than passed in the constructor; it Base64-encodes GeoJSON bytes, polyline
     * text and the sources/layers JSON before they are embedded in JS commands.
     */
    private val byteArrayToBase64Converter: BytesBase64Encoder by inject()

    /**
     * Turns a cluster's markers into the JSON string for AddClusterCommand, and is given
     * schemeHandler so it can work with cached marker images.
     */
    private val markersToJsonConverter: MarkerJsonConverter by inject()

    /**
     * Assigned only in onCreate, so a touch event that arrives before onCreate throws on access in
     * onTouchEvent.
     */
    private lateinit var detector: GestureDetectorCompat

    /**
     * Clusters added through addCluster, kept so onMapEvent can re-send them and removeCluster can
     * release their marker images.
     */
    private val clusters: MutableList<Cluster> = mutableListOf()

    /**
     * Latest move, zoom and rotate events, replaced whole on each relevant event; the camera
     * getters read from it instead of querying the map.
     */
    private var lastEventsHolder: LastMapEventsHolder = LastMapEventsHolder()

    /**
     * Starts at the configured start style, so calling changeStyle with that same style before any
     * other change sends no command.
     */
    private var currentStyle: MapStyle = mapGlobalConfig.startOptions.style

    /**
     * Last location sent with SetCurrentLocationCommand; it starts null, so the first
     * setCurrentLocation call always sends.
     */
    private var currentLocation: MapLocation? = null

    /**
     * Fallback for getZoom until the first ZoomEvent arrives.
     */
    private val startZoomLvl = mapGlobalConfig.startOptions.zoomLevel

    /**
     * Parses the JSON strings returned by the coordinate queries; a null result makes those
     * queries skip their callbacks.
     */
    private val jsResultsConverter: JsResultParser by inject()

    /**
     * Sources added one by one through addMapDataSource, in insertion order; duplicates are
     * allowed, and removeSource drops every entry with the given id.
     */
    private val mapDataSources: MutableList<MapDataSource> = mutableListOf()

    /**
     * Layers added through addLayer; the replay sends them after the sources, so each layer's
     * source is already on the map.
     */
    private val mapLayers: MutableList<Layer> = mutableListOf()

    /**
     * Becomes true on the first CameraIdleEvent and is never reset, so every later MapEndEvent
     * triggers a replay.
     */
    private var allResourcesLoaded = false

    /**
     * Set by setMyPositionIcon and never cleared here; isMyPositionVisible reports it.
     */
    private var myPositionVisible = false

    /**
     * Colour sent with SetupCurrentLocationMarkerCommand; setCurrentLocationMarkerColor only sends
     * a command when the new value differs from this one.
     */
    private var currentLocationBaseColorHex: String = "#2688EB"

    /**
     * Last value sent with SetFollowBearingCommand, used to skip repeated identical commands.
     */
    private var isFollowBearing: Boolean = false

    /**
     * Last value sent with SetFollowLocationCommand, used in the same way to skip repeats.
     */
    private var isFollowLocation: Boolean = false

    /**
     * Mirror of the last enableZoomRotate value, returned by isZoomRotateEnabled without asking
     * the map; it starts true.
     */
    private var _isZoomRotateEnabled: Boolean = true

    /**
     * Mirror of the last enableDragPan value, returned by isDragPanEnabled; it starts true.
     */
    private var _isDragPanEnabled: Boolean = true

    /**
     * Holds the bus subscriber currently registered for each listener kind, so it can be
     * unsubscribed later by key.
     */
    private val externalListeners =
        mutableMapOf<ListenerKey, (MapEvent) -> Unit>()

    /**
     * Initializes the web map and the long-press gesture detector.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(onMapReady: () -> Unit) {

        // Starts the web map; onMapReady is handed on to the WebView base.
        initialize(onMapReady)

        setLongClickable(true)

        // The delegate's own subscriber comes first, so it tracks camera state and replays map
        // data regardless of external listeners.
        webViewEventBus.subscribe(this::onMapEvent)

        // Touch coordinates are in pixels; dividing by density converts them to
        // density-independent units, e.g. e.x = 300 with density 2.0 gives 150.0.
        val density: Float = getContext().getResources().getDisplayMetrics().density

        // Only long presses are handled here; the WebView itself still handles every other gesture
        // through super.onTouchEvent.
        detector = GestureDetectorCompat(getContext(), object : GestureDetector.SimpleOnGestureListener() {
            // The long press is forwarded to the map as screen coordinates, and the map reports
            // back through the event bus.
            override fun onLongPress(e: MotionEvent) {

                // Long presses only reach the map as LongTapCommand.
                runJsCommand(
                    LongTapCommand(ScreenLocation(e.x.toDouble() / density, e.y.toDouble() / density))
                )
            }
        })
    }

    /**
     * Tracks the latest camera events and re-sends stored sources, layers and clusters after the
     * map finishes a load cycle.
     */
    private fun onMapEvent(event: MapEvent) {

        // copy replaces only the matching slot, so, for example, a ZoomEvent keeps the last move
        // and rotate events.
        lastEventsHolder = when (event) {
            is MapBoundsEvent -> lastEventsHolder.copy(move = event)
            is ZoomEvent -> lastEventsHolder.copy(zoom = event)
            is RotateEvent -> lastEventsHolder.copy(rotate = event)
            else -> lastEventsHolder
        }

        when {
            // The first idle camera marks the map as ready; no replay happens here.
            event is CameraIdleEvent -> {
                // Never set back to false, so replays continue on every later MapEndEvent.
                allResourcesLoaded = true
            }

            (allResourcesLoaded == true) && (event is MapEndEvent) -> {
                // Replay runs when both layers and sources exist, or when any cluster exists; e.g.
                // one source with no layers and no clusters sends nothing.
                when {
                    ((mapLayers.isNotEmpty()) && (mapDataSources.isNotEmpty())) || (clusters.isNotEmpty()) -> {

                        // The ...ToMap helpers are used so the stored lists do not grow on each
                        // replay.
                        mapDataSources.forEach {
                            addMapDataSourceToMap(it)
                        }

                        // Layers are re-sent after sources so the sources they reference exist
                        // first.
                        mapLayers.forEach {
                            addLayerToMap(it)
                        }

                        // Each cluster replay re-encodes its markers through asyncRunner, so
                        // cluster commands may arrive after the layers.
                        clusters.forEach {
                            addClusterToMap(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Pending async conversions are cancelled before the WebView is torn down.
     */
    override fun onDestroy() {
        asyncRunner.cancelAll()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Subscribers receive every MapEvent on the bus; filtering by type is left to the callback.
     */
    override fun subscribe(onEvent: (MapEvent) -> Unit) {
        webViewEventBus.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapEvent) -> Unit) {
        webViewEventBus.unsubscribe(onEvent)
    }

    /**
     * Each marker is converted and added on its own, so one failing image does not stop the
     * others.
     */
    override fun addMarkers(markers: List<MarkerEntity>) {
        markers.forEach {
            addMarker(it)
        }
    }

    /**
     * Dispatches on the image source type to the matching overload; each overload converts the
     * image through asyncRunner and then sends AddMarkerCommand.
     */
    override fun addMarker(marker: MarkerEntity) {
        when (val source = marker.imageSrc) {
            is BitmapSrc -> addMarker(marker.id, marker.coordinates, source.bitmap, marker.alignment)
            is ResourceSrc -> addMarker(marker.id, marker.coordinates, source.resId, marker.alignment)
            is PresetSrc -> addMarker(marker.id, marker.coordinates, source.image, marker.alignment)
        }
    }

    /**
     * Builds the marker image from a drawable resource through asyncRunner; on success the image
     * is cached under the marker id before the command is sent.
     */
    private fun addMarker(id: String, location: MapLocation, @DrawableRes resId: Int, alignment: ImageAlignment) {

        fun createFromResource(): MapMarker {

            // The id and alignment travel with the image into the resulting MapMarker.
            val image = imageConverter.createFromResource(resId, id, alignment)

            return image
        }

        fun onImageCreated(image: MapMarker) {

            // The value from cacheImage is passed to AddMarkerCommand; a null result means the
            // marker is dropped silently, with no error dispatched.
            val markerIndex: Int? = schemeHandler.cacheImage(id, image.image)

            if (markerIndex != null) {
                runJsCommand(
                    AddMarkerCommand(location, image, markerIndex)
                )
            }
        }

        // Failures are both reported as InternalMapError and logged with the resource id, and no
        // marker is added.
        fun onError(error: Exception) {
            errorDispatcher.reportError(InternalMapError(error))
            logger.error("MapWebViewDelegate: failed to load asset $resId")
        }

        asyncRunner.execute(
            ::createFromResource,
            ::onImageCreated,
            ::onError,
        )
    }

    /**
     * Same flow as the resource overload, but the image comes from a Bitmap supplied by the
     * caller.
     */
    private fun addMarker(id: String, location: MapLocation, bitmap: Bitmap, alignment: ImageAlignment) {

        fun createFromBitmap(): MapMarker {

            val marker = imageConverter.createFromBitmap(bitmap, id, alignment)

            return marker
        }

        fun onImageCreated(image: MapMarker) {

            // The image is cached under the marker id; a null index drops the marker, as in the
            // resource overload.
            val markerIndex: Int? = schemeHandler.cacheImage(id, image.image)

            if (markerIndex != null) {
                runJsCommand(
                    AddMarkerCommand(location, image, markerIndex)
                )
            }
        }

        // The log message carries no identifier, because a raw bitmap has no name.
        fun onError(error: Exception) {
            errorDispatcher.reportError(InternalMapError(error))
            logger.error("MapWebViewDelegate: failed to load bitmap")
        }

        asyncRunner.execute(
            ::createFromBitmap,
            ::onImageCreated,
            ::onError,
        )
    }

    /**
     * Same flow again for a preset MarkerImage, whose name appears in the failure log.
     */
    private fun addMarker(id: String, location: MapLocation, image: MarkerImage, alignment: ImageAlignment) {

        fun createFromMarkerImage(): MapMarker {

            val marker = imageConverter.createFromMarkerImage(image, id, alignment)

            return marker
        }

        fun onImageCreated(image: MapMarker) {

            // The image is cached under the marker id; a null index drops the marker without
            // error.
            val markerIndex: Int? = schemeHandler.cacheImage(id, image.image)

            if (markerIndex != null) {
                runJsCommand(
                    AddMarkerCommand(location, image, markerIndex)
                )
            }
        }

        fun onError(error: Exception) {
            errorDispatcher.reportError(InternalMapError(error))
            logger.error("MapWebViewDelegate: failed to load asset ${image.name}")
        }

        asyncRunner.execute(
            ::createFromMarkerImage,
            ::onImageCreated,
            ::onError,
        )
    }

    /**
     * Removes the marker from the map first, then releases its cached image under the same id.
     */
    override fun removeMarker(id: String) {
        runJsCommand(
            RemoveMarkerCommand(id)
        )
        schemeHandler.release(id)
    }

    /**
     * Clears every cached image, including those held for cluster markers.
     */
    override fun removeAllMarkers() {
        runJsCommand(
            RemoveAllMarkersCommand()
        )
        schemeHandler.clear()
    }

    override fun moveMarker(id: String, location: MapLocation, isAnimated: Boolean, speed: Double) {
        runJsCommand(
            MoveMarkerCommand(id, location, isAnimated, speed)
        )
    }

    /**
     * Stored before it is sent, so the source is also re-sent on later map-end replays.
     */
    override fun addMapDataSource(mapDataSource: MapDataSource) {

        mapDataSources.add(mapDataSource)

        addMapDataSourceToMap(mapDataSource)
    }

    /**
     * Sends a source without storing it; each subtype becomes its own command.
     */
    private fun addMapDataSourceToMap(mapDataSource: MapDataSource) {

        // GeoJSON bytes are Base64-encoded as they are; polyline text is first encoded to UTF-8
        // bytes; a circle is sent as center, radius and steps.
        when (mapDataSource) {

            is GeojsonSource ->

                runJsCommand(
                    AddSourceCommand(
                        mapDataSource.id,
                        byteArrayToBase64Converter.encodeBase64(mapDataSource.geojsonData),
                        mapDataSource.lineMetrics
                    )
                )

            is PolylineSource ->

                runJsCommand(
                    AddPolylineSourceCommand(
                        byteArrayToBase64Converter.encodeBase64(mapDataSource.polylineData.encodeToByteArray()),
                        mapDataSource.id,
                        mapDataSource.lineMetrics
                    )
                )

            is CircleSource ->

                runJsCommand(
                    AddCircleSourceCommand(
                        mapDataSource.center,
                        mapDataSource.radius,
                        mapDataSource.steps,
                        mapDataSource.id
                    )
                )

        }
    }

    /**
     * Stored and sent at once, and re-sent on later replays like sources.
     */
    override fun addLayer(layer: Layer) {

        mapLayers.add(layer)

        addLayerToMap(layer)
    }

    /**
     * The layer type and paint properties are converted by LayerWriter, and the paint map is then
     * encoded to JSON for the command.
     */
    private fun addLayerToMap(layer: Layer) {

        runJsCommand(
            AddLayerCommand(
                layerId = layer.layerId,
                sourceId = layer.sourceId,
                renderingType = LayerWriter.toTypeName(layer.type),
                paintSettings = propertiesMapAdapter.encodeMap(
                    LayerWriter.toPaintMap(layer.paintProperties)
                )
            )
        )
    }

    /**
     * Removes every stored source with this id, so it is not replayed, then tells the map to drop
     * it.
     */
    override fun removeSource(sourceId: String) {

        mapDataSources.removeAll { it.id == sourceId }

        runJsCommand(
            RemoveSourceCommand(sourceId)
        )
    }

    /**
     * Removes every stored layer with this layerId, then sends the removal command.
     */
    override fun removeLayer(layerId: String) {

        mapLayers.removeAll { it.layerId == layerId }

        runJsCommand(
            RemoveLayerCommand(layerId)
        )
    }

    /**
     * Batch add that is not stored in mapDataSources or mapLayers, so these items are not part of
     * the map-end replay.
     */
    override fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {

        // Each list is serialised to JSON, turned into UTF-8 bytes and then Base64-encoded, giving
        // two strings that fit into one JS command.
        fun encodeSourcesAndLayers(): AddSourcesAndLayersAsyncResult {

            val encodedSources = byteArrayToBase64Converter.encodeBase64(
                sourcesAndLayersAdapter.toJson(sources).encodeToByteArray()
            )
            val encodedLayers = byteArrayToBase64Converter.encodeBase64(
                sourcesAndLayersAdapter.toJson(layers).encodeToByteArray()
            )

            return AddSourcesAndLayersAsyncResult(
                sources = encodedSources,
                layers = encodedLayers
            )
        }

        fun onEncodeSuccess(result: AddSourcesAndLayersAsyncResult) {

            runJsCommand(
                AddSourcesAndLayersCommand(
                    sourcesBase64String = result.sourcesJson,
                    layersBase64String = result.layersJson
                )
            )
        }

        // Any encoding failure drops the whole batch; nothing is sent.
        fun onError(error: Exception) {
            errorDispatcher.reportError(InternalMapError(error))
            logger.error("MapWebViewDelegate: failed to add list of sources and layers")
        }

        asyncRunner.execute(
            ::encodeSourcesAndLayers,
            ::onEncodeSuccess,
            ::onError,
        )
    }

    /**
     * Stored before it is sent, so the cluster is re-sent on replays and its marker images can be
     * released on removal.
     */
    override fun addCluster(cluster: Cluster) {

        clusters.add(cluster)

        addClusterToMap(cluster)
    }

    /**
     * Encodes the cluster's markers to JSON through asyncRunner, then sends them with the
     * cluster's id, radius and colours in one command.
     */
    private fun addClusterToMap(cluster: Cluster) {

        fun encodeMarkersToJson(): String {
            return markersToJsonConverter.encodeMarkers(cluster.markers, schemeHandler)
        }

        fun onEncodeSuccess(markersJson: String) {

            runJsCommand(
                AddClusterCommand(
                    markersJson,
                    cluster.id,
                    cluster.radius,
                    cluster.textColor,
                    cluster.backgroundColor
                )
            )
        }

        // A failed encoding reports and logs the error, but the cluster stays in the clusters
        // list.
        fun onError(error: Exception) {
            errorDispatcher.reportError(InternalMapError(error))
            logger.error("MapWebViewDelegate: failed to add cluster")
        }

        asyncRunner.execute(
            ::encodeMarkersToJson,
            ::onEncodeSuccess,
            ::onError,
        )
    }

    /**
     * Tells the map to drop the cluster, releases the cached images of its markers, then forgets
     * it locally.
     */
    override fun removeCluster(id: String) {

        runJsCommand(
            RemoveClusterCommand(id)
        )

        // Must run before removeAll below, which would otherwise leave nothing to look up; every
        // stored cluster with this id is covered.
        clusters.filter { it.id == id }.forEach { cluster ->
            cluster.markers.forEach {
                schemeHandler.release(it.id)
            }
        }

        clusters.removeAll { it.id == id }
    }

    /**
     * Unsubscribes the listener stored under the cluster-click key; it does nothing if none is
     * set.
     */
    override fun removeClusterClickListener() {
        removeListener(ListenerKey.ClusterClickKey)
    }

    /**
     * A null zoom is passed through to FlyToCommand as it is.
     */
    override fun flyTo(latLon: LatLon, isAnimated: Boolean, zoom: Int?, cameraOptions: MapCameraOptions) {

        runJsCommand(
            FlyToCommand(latLon, isAnimated, cameraOptions, zoom)
        )
    }

    override fun fitBounds(northWest: LatLon, southEast: LatLon, isAnimated: Boolean) {

        runJsCommand(
            FitBoundsCommand(northWest, southEast, isAnimated)
        )
    }

    /**
     * Unlike setNextPadding, this command carries an isAnimated flag.
     */
    override fun setPadding(top: Double, bottom: Double, left: Double, right: Double, isAnimated: Boolean) {

        runJsCommand(
            SetPaddingCommand(top, bottom, left, right, isAnimated)
        )
    }

    override fun setNextPadding(top: Double, bottom: Double, left: Double, right: Double) {

        runJsCommand(
            SetNextPaddingCommand(top, bottom, left, right)
        )
    }

    /**
     * Reuses FlyToCommand, with the location's bearing carried in the camera options.
     */
    override fun setCenter(mapLocation: MapLocation, isAnimated: Boolean) {
        runJsCommand(
            FlyToCommand(
                LatLon(mapLocation.latitude, mapLocation.longitude),
                isAnimated,
                MapCameraOptions(mapLocation.bearing)
            )
        )
    }

    override fun setBearing(bearing: Float, isAnimated: Boolean) {
        runJsCommand(
            SetBearingCommand(bearing, isAnimated)
        )
    }

    override fun setZoom(zoom: Float, isAnimated: Boolean) {
        runJsCommand(SetZoomCommand(zoom, isAnimated))
    }

    /**
     * Same as setCenter, but the zoom goes inside MapCameraOptions rather than as the separate
     * zoom argument of FlyToCommand.
     */
    override fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, isAnimated: Boolean) {
        runJsCommand(
            FlyToCommand(
                LatLon(mapLocation.latitude, mapLocation.longitude),
                isAnimated,
                MapCameraOptions(mapLocation.bearing, zoom)
            )
        )
    }

    /**
     * zoomDistance is handed to the command as a relative step, not an absolute level.
     */
    override fun zoomIn(zoomDistance: Float, isAnimated: Boolean) {
        runJsCommand(
            ZoomInCommand(zoomDistance, isAnimated)
        )
    }

    override fun zoomOut(zoomDistance: Float, isAnimated: Boolean) {
        runJsCommand(
            ZoomOutCommand(zoomDistance, isAnimated)
        )
    }

    override fun setMinMaxZoom(minZoomLevel: Float, maxZoomLevel: Float) {
        runJsCommand(
            SetMinMaxZoomCommand(minZoomLevel, maxZoomLevel)
        )
    }

    /**
     * Null until the first ZoomEvent arrives, because it is read from the cached zoom event.
     */
    override fun getMapScale(): Double? = lastEventsHolder.zoomEvent?.scale

    override fun getCurrentLocationMarkerColor(): String = currentLocationBaseColorHex

    override fun setCurrentLocationMarkerColor(hex: String) = setCurrentLocationBaseColorHex(hex)

    /**
     * Skips the command when the colour is unchanged, so repeating a call costs nothing.
     */
    private fun setCurrentLocationBaseColorHex(colorHex: String) {

        if (currentLocationBaseColorHex != colorHex) {

            currentLocationBaseColorHex = colorHex

            runJsCommand(
                SetupCurrentLocationMarkerCommand(colorHex)
            )
        }
    }

    /**
     * Relies on MapStyle equality to skip re-sending the current style.
     */
    override fun changeStyle(style: MapStyle) {

        if (style != currentStyle) {

            currentStyle = style

            runJsCommand(
                ChangeStyleCommand(style)
            )
        }
    }

    /**
     * Sends SetFollowLocationCommand only when the flag actually changes.
     */
    override fun followLocation(isFollow: Boolean) {

        if (isFollowLocation != isFollow) {

            isFollowLocation = isFollow

            runJsCommand(
                SetFollowLocationCommand(isFollow)
            )
        }
    }

    /**
     * Sends SetFollowBearingCommand only when the flag actually changes.
     */
    override fun followBearing(isFollow: Boolean) {

        if (isFollowBearing != isFollow) {

            isFollowBearing = isFollow

            runJsCommand(
                SetFollowBearingCommand(isFollow)
            )
        }
    }

    /**
     * Unlike the follow flags, this always sends the command, even when the value is unchanged.
     */
    override fun enableZoomRotate(isEnabled: Boolean) {

        _isZoomRotateEnabled = isEnabled

        runJsCommand(
            EnableZoomRotateCommand(isEnabled)
        )
    }

    /**
     * Always sends the command and updates the cached flag, even when the value is unchanged.
     */
    override fun enableDragPan(isEnabled: Boolean) {

        _isDragPanEnabled = isEnabled

        runJsCommand(
            EnableDragPanCommand(isEnabled)
        )
    }

    override fun setDriveMode(isEnabled: Boolean) {

        runJsCommand(
            SetDriveModeCommand(isEnabled)
        )
    }

    override fun isZoomRotateEnabled(): Boolean = _isZoomRotateEnabled

    override fun isDragPanEnabled(): Boolean = _isDragPanEnabled

    /**
     * Replaces any earlier click listener; the wrapper reacts only to MapPressEvent.
     */
    override fun setOnMapClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {

        removeMapClickListener()

        val clickListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is MapPressEvent) {
                onCLickListener.invoke(
                    MapLocation(
                        mapViewEvent.latitude,
                        mapViewEvent.longitude
                    ),
                    mapViewEvent.screenLocation
                )
            }
        }

        // Registered on the bus first, then recorded under its key so removeMapClickListener can
        // find this exact lambda.
        subscribe(clickListener)

        externalListeners[ListenerKey.MapClickKey] = clickListener
    }

    /**
     * Replaces any earlier long-click listener; the wrapper reacts only to MapReleaseEvent.
     */
    override fun setOnMapLongClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {

        removeMapLongClickListener()

        val clickListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is MapReleaseEvent) {
                onCLickListener.invoke(
                    MapLocation(
                        mapViewEvent.latitude,
                        mapViewEvent.longitude
                    ),
                    mapViewEvent.screenLocation
                )
            }
        }

        subscribe(clickListener)

        externalListeners[ListenerKey.MapLongClickKey] = clickListener
    }

    /**
     * Fires for every MapBoundsEvent, passing center, tilt and bounds.
     */
    override fun setOnMapMoveListener(onMoveListener: (MapLocation, Double, MapBounds) -> Unit) {

        removeOnMapMoveListener()

        val moveListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is MapBoundsEvent) {
                onMoveListener.invoke(
                    MapLocation(
                        mapViewEvent.latitude,
                        mapViewEvent.longitude
                    ), mapViewEvent.tilt, mapViewEvent.mapBounds
                )
            }
        }

        subscribe(moveListener)

        externalListeners[ListenerKey.MapMoveKey] = moveListener
    }

    /**
     * The wrapper fires on MapScrollEvent, passing only its latitude and longitude.
     */
    override fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {

        removeClusterClickListener()

        val clusterClickListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is MapScrollEvent) {
                val event: MapScrollEvent = mapViewEvent
                onCLickListener.invoke(
                    MapLocation(
                        event.latitude, event.longitude
                    )
                )
            }
        }

        subscribe(clusterClickListener)

        externalListeners[ListenerKey.ClusterClickKey] = clusterClickListener
    }

    /**
     * Replaces any earlier marker listener and passes the clicked marker's id with its location.
     */
    override fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {

        removeMarkerClickListener()

        val markerClickListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is MarkerClickEvent) {
                onCLickListener.invoke(
                    mapViewEvent.markerId, MapLocation(
                        mapViewEvent.latitude,
                        mapViewEvent.longitude
                    )
                )
            }
        }

        subscribe(markerClickListener)

        externalListeners[ListenerKey.MarkerClickKey] = markerClickListener
    }

    /**
     * Reports only ZoomEndEvent, not every intermediate zoom step.
     */
    override fun setOnZoomChangedListener(listener: (zoom: Double, scale: Double) -> Unit) {

        removeZoomChangedListener()

        val zoomListener: (MapEvent) -> Unit = { mapViewEvent ->
            if (mapViewEvent is ZoomEndEvent) {
                listener.invoke(mapViewEvent.zoom, mapViewEvent.scale)
            }
        }

        subscribe(zoomListener)

        externalListeners[ListenerKey.ZoomChangedKey] = zoomListener
    }

    /**
     * Wraps every bus event except the five excluded types into one MapCommonEvent, filling only
     * the fields that fit the event type and leaving the rest null.
     */
    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {

        removeMapCommonEventsListener()

        val mapCommonEventsListener: (MapEvent) -> Unit = { mapViewEvent ->
            if ((
                    mapViewEvent !is MapStopEvent &&
                        mapViewEvent !is CameraIdleEvent &&
                        mapViewEvent !is MapEndEvent &&
                        mapViewEvent !is MapStartEvent &&
                        mapViewEvent !is MapTapEvent
                    )
            ) {

                // This event flag becomes isUserInitiated in the common event.
                val isAnimated: Boolean = mapViewEvent.isAnimated

                // The more specific start/end subtypes are checked inside each family before the
                // plain family type.
                val mapEventType = when {
                    // Within bounds events, a MapZoomEndEvent maps to MoveStart, a MapMoveEndEvent
                    // to MoveEnd, and any other bounds event to Move.
                    mapViewEvent is MapBoundsEvent -> when (mapViewEvent) {
                        is MapZoomEndEvent -> MapEventType.MoveStart
                        is MapMoveEndEvent -> MapEventType.MoveEnd
                        else -> MapEventType.Move
                    }
                    mapViewEvent is MapScrollEvent -> MapEventType.OnClusterClicked
                    mapViewEvent is MapPressEvent -> MapEventType.OnMapClicked
                    mapViewEvent is MapReleaseEvent -> MapEventType.OnMapLongClicked
                    mapViewEvent is MarkerClickEvent -> MapEventType.OnMarkerClicked
                    mapViewEvent is RotateEvent -> when (mapViewEvent) {
                        is RotateStartEvent -> MapEventType.RotateStart
                        is RotateEndEvent -> MapEventType.RotateEnd
                        else -> MapEventType.Rotate
                    }
                    mapViewEvent is ZoomEvent -> when (mapViewEvent) {
                        is ZoomStartEvent -> MapEventType.ZoomStart
                        is ZoomEndEvent -> MapEventType.ZoomEnd
                        else -> MapEventType.Zoom
                    }
                    else -> MapEventType.None
                }

                // zoom is set only for zoom events; bearing below is set only for rotate events.
                val zoom: Double? = (mapViewEvent as? ZoomEvent)?.zoom

                val bearing: Double? = (mapViewEvent as? RotateEvent)?.bearing

                // Coordinates are filled only for press and release events.
                val latLon: LatLon? = when (mapViewEvent) {
                    is MapPressEvent -> LatLon(mapViewEvent.latitude, mapViewEvent.longitude)
                    is MapReleaseEvent -> LatLon(mapViewEvent.latitude, mapViewEvent.longitude)
                    else -> null
                }

                // Bounds come only from bounds events; markerId below comes only from marker
                // clicks.
                val bounds: MapBounds? = (mapViewEvent as? MapBoundsEvent)?.mapBounds

                val markerId: String? = (mapViewEvent as? MarkerClickEvent)?.markerId

                // Screen coordinates, like the map coordinates above, are only set for press and
                // release events.
                val screenLocation: ScreenLocation? = when (mapViewEvent) {
                    is MapPressEvent -> mapViewEvent.screenLocation
                    is MapReleaseEvent -> mapViewEvent.screenLocation
                    else -> null
                }

                val scale: Double? = (mapViewEvent as? ZoomEvent)?.scale

                // The scale field receives the zoom event's scale and is null for every other event
                // type.
                listener.invoke(
                    MapCommonEvent(
                        isUserInitiated = isAnimated,
                        eventType = mapEventType,
                        zoom = zoom,
                        bearing = bearing,
                        coords = latLon,
                        bounds = bounds,
                        markerId = markerId,
                        uiCoords = screenLocation,
                        scale = scale
                    )
                )
            }
        }

        subscribe(mapCommonEventsListener)

        externalListeners[ListenerKey.MapCommonEventsKey] = mapCommonEventsListener
    }

    /**
     * The content string is handed to the popup command unchanged.
     */
    override fun showPopUp(markerId: String, content: String) {
        runJsCommand(
            DisplayPopupCommand(markerId, content)
        )
    }

    override fun hidePopUp(markerId: String) {
        runJsCommand(
            HidePopupCommand(markerId)
        )
    }

    override fun removeMapClickListener() {
        removeListener(ListenerKey.MapClickKey)
    }

    override fun removeMapCommonEventsListener() {
        removeListener(ListenerKey.MapCommonEventsKey)
    }

    override fun removeMapLongClickListener() {
        removeListener(ListenerKey.MapLongClickKey)
    }

    override fun removeOnMapMoveListener() {
        removeListener(ListenerKey.MapMoveKey)
    }

    override fun removeMarkerClickListener() {
        removeListener(ListenerKey.MarkerClickKey)
    }

    override fun removeZoomChangedListener() {
        removeListener(ListenerKey.ZoomChangedKey)
    }

    /**
     * Null until the first RotateEvent arrives.
     */
    override fun getBearing(): Double? = lastEventsHolder.rotateEvent?.bearing

    /**
     * Before any ZoomEvent, e.g. right after start, this returns the configured start zoom level
     * as a Double.
     */
    override fun getZoom(): Double = lastEventsHolder.zoomEvent?.zoom ?: startZoomLvl.toDouble()

    /**
     * Always re-sends the marker setup with the current colour and marks the position as visible.
     */
    override fun setMyPositionIcon() {

        myPositionVisible = true

        runJsCommand(
            SetupCurrentLocationMarkerCommand(
                currentLocationBaseColorHex
            )
        )
    }

    /**
     * Skips the command when the location equals the last one sent.
     */
    override fun setCurrentLocation(mapLocation: MapLocation) {

        if (currentLocation == mapLocation) return

        currentLocation = mapLocation

        runJsCommand(SetCurrentLocationCommand(mapLocation))
    }

    /**
     * Not cached locally, so every call sends the command.
     */
    override fun setCurrentLocationHidden(hidden: Boolean) {
        runJsCommand(
            SetCurrentLocationHiddenCommand(hidden)
        )
    }

    /**
     * Null until the first MapBoundsEvent arrives.
     */
    override fun getCenterCoordinates(): LatLon? =
        lastEventsHolder.moveEvent?.let { event -> LatLon(event.latitude, event.longitude) }

    override fun getMapBounds(): MapBounds? = lastEventsHolder.moveEvent?.mapBounds

    /**
     * The answer arrives asynchronously from JS; onResult runs only when the JSON parses and gets
     * back the caller's original point.
     */
    override fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) {

        val command = GetCoordinatesCommand(

            point = point,

            onResult = { jsonRes ->

                val coordinates = jsResultsConverter.parseCoordinates(jsonRes)

                if (coordinates != null) {

                    // The parsed lat and lng become a MapLocation with no bearing passed.
                    onResult.invoke(point, MapLocation(coordinates.lat, coordinates.lng))
                }
            }
        )

        runJsCommand(

            command
        )
    }

    /**
     * Mirror of getCoordinates: onResult runs only on a successful parse and gets back the
     * original latLon.
     */
    override fun getScreenCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) {

        val command = GetScreenCoordinatesCommand(

            latLon = latLon,

            onResult = { jsonRes ->

                val coordinates: JsResultScreenLocation? = jsResultsConverter.parseScreenLocation(jsonRes)

                if (coordinates != null) {

                    // The screen coordinates reported by JS are passed through unchanged.
                    onResult.invoke(latLon, ScreenLocation(coordinates.x, coordinates.y))
                }
            }
        )

        runJsCommand(

            command
        )
    }

    override fun isMyPositionVisible(): Boolean = myPositionVisible

    /**
     * super.onTouchEvent runs only when the detector does not report the event as consumed;
     * requires onCreate to have set detector.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        detector.onTouchEvent(event) || super.onTouchEvent(event)

    /**
     * Does nothing for a key with no listener; otherwise it unsubscribes that exact lambda and
     * then forgets it.
     */
    private fun removeListener(key: ListenerKey) {

        val listener = externalListeners[key]

        // Unsubscribing needs the same lambda instance that was subscribed, which is why the
        // wrappers are stored.
        if (listener != null) unsubscribe(listener)

        externalListeners.remove(key)
    }

    /**
     * One key per listener kind, so externalListeners holds at most seven entries.
     */
    private sealed class ListenerKey {

        object MapClickKey : ListenerKey()

        object MapLongClickKey : ListenerKey()

        object MapMoveKey : ListenerKey()

        object MarkerClickKey : ListenerKey()

        object ClusterClickKey : ListenerKey()

        object ZoomChangedKey : ListenerKey()

        object MapCommonEventsKey : ListenerKey()
    }

    /**
     * Immutable snapshot replaced through copy in onMapEvent; the fields are private and exposed
     * through read-only getters.
     */
    private data class LastMapEventsHolder(
        private val move: MapBoundsEvent? = null,
        private val zoom: ZoomEvent? = null,
        private val rotate: RotateEvent? = null
    ) {

        val moveEvent: MapBoundsEvent?
            get() = move

        val zoomEvent: ZoomEvent?
            get() = zoom

        val rotateEvent: RotateEvent?
            get() = rotate
    }
}
