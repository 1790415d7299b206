/*
 * Translates map data between two parallel type families: the ru.rustore.geo types and the
 * ru.brisarex.geo types, which the toCommon functions produce. toCommon functions carry start
 * options, view config, logo config, camera options, markers, clusters, layers and data sources
 * into the ru.brisarex.geo types. toRustore functions carry events, screen positions and bounds
 * back the other way. Coordinates, locations, vectors and errors convert in both directions.
 * Compound values are built by calling the smaller converters for their parts, so a marker, for
 * example, passes through the location, image source and alignment converters. The functions keep
 * no state and can be called in any order.
 */
package ru.rustore.geo.internal

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.ImageSrcValue
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.data.layers.FillPaintProperties
import ru.brisarex.geo.data.layers.LineGradient
import ru.brisarex.geo.data.layers.LineGradientStop
import ru.brisarex.geo.data.layers.LinePaintProperties
import ru.brisarex.geo.data.layers.PaintColor
import ru.brisarex.geo.data.layers.PaintOpacity
import ru.brisarex.geo.mapssdk.LogoConfig
import ru.brisarex.geo.mapssdk.MapStartOptions
import ru.brisarex.geo.mapssdk.MapViewConfig
import ru.rustore.geo.data.BitmapSrc
import ru.rustore.geo.data.GravityEvent
import ru.rustore.geo.data.MagnetometerEvent
import ru.rustore.geo.data.MapEventType
import ru.rustore.geo.data.PresetSrc
import ru.rustore.geo.data.ResourceSrc

/**
 * Copies latitude and longitude by name, so the result does not depend on the order of the target
 * constructor's parameters.
 */
internal fun ru.rustore.geo.data.LatLon.toCommonLatLon() = LatLon(
    latitude = latitude,
    longitude = longitude,
)

/**
 * Converts each corner with toCommonLatLon and keeps southwest and northeast in their own slots,
 * without reordering or validating them.
 */
internal fun ru.rustore.geo.data.MapBounds.toCommonMapBounds() = MapBounds(
    southwest = southwest.toCommonLatLon(),
    northeast = northeast.toCommonLatLon(),
)

/**
 * Copies bearing, zoom and the four paddings as they are and converts the curve through
 * toCommonCameraCurve.
 */
internal fun ru.rustore.geo.data.MapCameraOptions.toCommonMapCameraOptions() = MapCameraOptions(
    bearing = bearing,
    zoom = zoom,
    curve = curve.toCommonCameraCurve(),
    paddingTop = paddingTop,
    paddingBottom = paddingBottom,
    paddingStart = paddingStart,
    paddingEnd = paddingEnd,
)

/**
 * Copies the x and y screen coordinates unchanged.
 */
internal fun ru.rustore.geo.data.ScreenLocation.toCommonScreenLocation() = ScreenLocation(
    x = x,
    y = y,
)

/**
 * Builds a marker from three nested conversions: coordinates through toCommonMapLocation, imageSrc
 * through toCommonImageSrcValue and alignment through toCommonImageAlignment. The id is kept as it
 * is.
 */
internal fun ru.rustore.geo.data.MarkerEntity.toCommonMarkerEntity() = MarkerEntity(
    id = id,
    coordinates = coordinates.toCommonMapLocation(),
    imageSrc = imageSrc.toCommonImageSrcValue(),
    alignment = alignment.toCommonImageAlignment(),
)

/**
 * Converts every marker one by one in list order, so an empty list gives an empty list. Radius and
 * both colors pass through unchanged.
 */
internal fun ru.rustore.geo.data.Cluster.toCommonCluster() = Cluster(
    id = id,
    markers = markers.map { it.toCommonMarkerEntity() },
    radius = radius,
    textColor = textColor,
    backgroundColor = backgroundColor
)

/**
 * Maps each event type to the constant of the same name. The when is the function's value, so it
 * must be exhaustive, and a new source constant fails to compile until a branch is added here.
 */
internal fun ru.brisarex.geo.data.MapEventType.toRustoreMapEventType() = when(this) {
    ru.brisarex.geo.data.MapEventType.None -> MapEventType.None
    ru.brisarex.geo.data.MapEventType.Move -> MapEventType.Move
    ru.brisarex.geo.data.MapEventType.MoveStart -> MapEventType.MoveStart
    ru.brisarex.geo.data.MapEventType.MoveEnd -> MapEventType.MoveEnd
    ru.brisarex.geo.data.MapEventType.Zoom -> MapEventType.Zoom
    ru.brisarex.geo.data.MapEventType.ZoomStart -> MapEventType.ZoomStart
    ru.brisarex.geo.data.MapEventType.ZoomEnd -> MapEventType.ZoomEnd
    ru.brisarex.geo.data.MapEventType.Rotate -> MapEventType.Rotate
    ru.brisarex.geo.data.MapEventType.RotateStart -> MapEventType.RotateStart
    ru.brisarex.geo.data.MapEventType.RotateEnd -> MapEventType.RotateEnd
    ru.brisarex.geo.data.MapEventType.OnMapClicked -> MapEventType.OnMapClicked
    ru.brisarex.geo.data.MapEventType.OnMapLongClicked -> MapEventType.OnMapLongClicked
    ru.brisarex.geo.data.MapEventType.OnMarkerClicked -> MapEventType.OnMarkerClicked
    ru.brisarex.geo.data.MapEventType.OnClusterClicked -> MapEventType.OnClusterClicked
}

/**
 * Reverse of toCommonScreenLocation, copying x and y.
 */
internal fun ru.brisarex.geo.data.ScreenLocation.toRustoreScreenLocation() = ru.rustore.geo.data.ScreenLocation(
    x = x,
    y = y
)

/**
 * The is checks keep the sensor kind, so a GravityEvent stays a GravityEvent. Any other Vector3,
 * including a plain one, reaches else and comes back as a plain Vector3 carrying only x, y and z.
 */
internal fun ru.brisarex.geo.data.Vector3.toRustoreVector3(): ru.rustore.geo.data.Vector3 = when (this) {
    is ru.brisarex.geo.data.GravityEvent -> GravityEvent(
        x = x,
        y = y,
        z = z,
    )
    is ru.brisarex.geo.data.MagnetometerEvent -> MagnetometerEvent(
        x = x,
        y = y,
        z = z,
    )
    else -> ru.rustore.geo.data.Vector3(
        x = x,
        y = y,
        z = z,
    )
}

/**
 * Mirror of toRustoreVector3. The two subtype branches come before else, and any other subtype is
 * flattened to a plain Vector3.
 */
internal fun ru.rustore.geo.data.Vector3.toCommonVector3(): Vector3 = when (this) {
    is GravityEvent -> ru.brisarex.geo.data.GravityEvent(
        x = x,
        y = y,
        z = z,
    )
    is MagnetometerEvent -> ru.brisarex.geo.data.MagnetometerEvent(
        x = x,
        y = y,
        z = z,
    )
    else -> Vector3(
        x = x,
        y = y,
        z = z,
    )
}

/**
 * Reverse of toCommonLatLon, copying both fields by name.
 */
internal fun LatLon.toRustoreLatLon() = ru.rustore.geo.data.LatLon(
    latitude = latitude,
    longitude = longitude,
)

/**
 * Reverse of toCommonMapBounds, converting each corner with toRustoreLatLon.
 */
internal fun MapBounds.toRustoreMapBounds() = ru.rustore.geo.data.MapBounds(
    southwest = southwest.toRustoreLatLon(),
    northeast = northeast.toRustoreLatLon(),
)

/**
 * coords and uiCoords keep their names. When coords, bounds or
 * uiCoords is null, the result field is null too. isUserInitiated, zoom, bearing, markerId and
 * scale are copied unchanged.
 */
internal fun ru.brisarex.geo.data.MapCommonEvent.toRustoreMapCommonEvent() = ru.rustore.geo.data.MapCommonEvent(
    isUserInitiated = isUserInitiated,
    eventType = eventType.toRustoreMapEventType(),
    zoom = zoom,
    bearing = bearing,
    coords = coords?.toRustoreLatLon(),
    bounds = bounds?.toRustoreMapBounds(),
    markerId = markerId,
    uiCoords = uiCoords?.toRustoreScreenLocation(),
    scale = scale,
)

/**
 * Copies all six location fields by name. Together with toRustoreMapLocation, a round trip returns
 * the same values.
 */
internal fun ru.rustore.geo.data.MapLocation.toCommonMapLocation() = MapLocation(
    latitude = latitude,
    longitude = longitude,
    speed = speed,
    bearing = bearing,
    accuracy = accuracy,
    altitude = altitude,
)

/**
 * Reverse of toCommonMapLocation, field for field.
 */
internal fun MapLocation.toRustoreMapLocation() = ru.rustore.geo.data.MapLocation(
    latitude = latitude,
    longitude = longitude,
    speed = speed,
    bearing = bearing,
    accuracy = accuracy,
    altitude = altitude,
)

/* Logo */

internal fun ru.rustore.geo.LogoConfig.AdditionalPaddings.toCommonLogoPaddings() = LogoConfig.AdditionalPaddings(
    verticalDp = verticalDp,
    horizontalDp = horizontalDp,
)

/**
 * Maps each of the four corners to the constant of the same name. The mapping is exhaustive, so a
 * new corner must be added here.
 */
internal fun ru.rustore.geo.LogoConfig.Alignment.toCommonLogoAlignment() = when (this) {
    ru.rustore.geo.LogoConfig.Alignment.BottomRight -> LogoConfig.Alignment.BottomRight
    ru.rustore.geo.LogoConfig.Alignment.BottomLeft -> LogoConfig.Alignment.BottomLeft
    ru.rustore.geo.LogoConfig.Alignment.TopRight -> LogoConfig.Alignment.TopRight
    ru.rustore.geo.LogoConfig.Alignment.TopLeft -> LogoConfig.Alignment.TopLeft
}

/**
 * Converts the alignment and the additional paddings separately and combines them into the target
 * LogoConfig.
 */
internal fun ru.rustore.geo.LogoConfig.toCommonLogoConfig() = LogoConfig(
    logoAlignment = logoAlignment.toCommonLogoAlignment(),
    logoAdditionalPaddings = logoAdditionalPaddings.toCommonLogoPaddings(),
)

/* Map style, mode and other */

internal fun ru.rustore.geo.MapStartOptions.toCommonMapStartOptions() = MapStartOptions(
    center = initialCoordinates.toCommonLatLon(),
    zoomLevel = initialZoom,
    style = mapsStyle.toCommonMapStyle(),
    compassLocationMode = compassLocationMode.toCommonCompassLocationMode(),
    mapsMode = mapsMode.toCommonMapMode(),
)

/**
 * Passes apiKey positionally and builds MapStartOptions inline instead of calling
 * toCommonMapStartOptions. Because mapsMode is not passed, the result carries whatever
 * MapStartOptions uses when that argument is omitted. The center is built with positional
 * arguments, so it relies on LatLon taking latitude before longitude.
 */
internal fun ru.rustore.geo.MapViewConfig.toCommonMapViewConfig() = MapViewConfig(
    apiKey,
    MapStartOptions(
        center = LatLon(center.latitude, center.longitude),
        zoomLevel = zoomLevel,
        style = style.toCommonMapStyle(),
        compassLocationMode = compassLocationMode.toCommonCompassLocationMode(),
    ),
)

/**
 * Maps the four fixed styles by name. Custom is matched with is because it holds a value, and its
 * styleName is carried into the target Custom.
 */
internal fun ru.rustore.geo.data.MapStyle.toCommonMapStyle() = when(this) {
    ru.rustore.geo.data.MapStyle.Main -> MapStyle.Main
    ru.rustore.geo.data.MapStyle.Mapsme -> MapStyle.Mapsme
    ru.rustore.geo.data.MapStyle.Light -> MapStyle.Light
    ru.rustore.geo.data.MapStyle.Dark -> MapStyle.Dark
    is ru.rustore.geo.data.MapStyle.Custom -> MapStyle.Custom(styleName)
}

/**
 * Maps the three compass modes one to one by name.
 */
internal fun ru.rustore.geo.data.CompassLocationMode.toCommonCompassLocationMode() = when(this) {
    ru.rustore.geo.data.CompassLocationMode.FreeArrow -> CompassLocationMode.FreeArrow
    ru.rustore.geo.data.CompassLocationMode.StableArrow -> CompassLocationMode.StableArrow
    ru.rustore.geo.data.CompassLocationMode.Paired -> CompassLocationMode.Paired
}

/**
 * Maps the four map modes one to one by name. The when is exhaustive, so a new mode is a compile
 * error here until it is mapped.
 */
internal fun ru.rustore.geo.data.MapMode.toCommonMapMode() = when(this) {
    ru.rustore.geo.data.MapMode.Initial -> MapMode.Initial
    ru.rustore.geo.data.MapMode.Free -> MapMode.Free
    ru.rustore.geo.data.MapMode.FollowLocation -> MapMode.FollowLocation
    ru.rustore.geo.data.MapMode.FollowBearingAndLocation -> MapMode.FollowBearingAndLocation
}

/* Map style, mode and other */

/* Image Srcs and alignment */

internal fun ru.rustore.geo.data.ImageSrcValue.toCommonImageSrcValue(): ImageSrcValue = when(this) {
    is PresetSrc -> ru.brisarex.geo.data.PresetSrc(image.toCommonMarkerImage())
    is BitmapSrc -> ru.brisarex.geo.data.BitmapSrc(bitmap)
    is ResourceSrc -> ru.brisarex.geo.data.ResourceSrc(resId)
}

/**
 * Maps every alignment by name. Only Center is a class carrying data, so it is matched with is and
 * its offsetX and offsetY are forwarded. The others are matched by equality.
 */
internal fun ru.rustore.geo.data.ImageAlignment.toCommonImageAlignment(): ImageAlignment = when(this) {
    ru.rustore.geo.data.ImageAlignment.Top -> ImageAlignment.Top
    ru.rustore.geo.data.ImageAlignment.Bottom -> ImageAlignment.Bottom
    is ru.rustore.geo.data.ImageAlignment.Center -> ImageAlignment.Center(offsetX, offsetY)
    ru.rustore.geo.data.ImageAlignment.Left -> ImageAlignment.Left
    ru.rustore.geo.data.ImageAlignment.Right -> ImageAlignment.Right
    ru.rustore.geo.data.ImageAlignment.TopLeft -> ImageAlignment.TopLeft
    ru.rustore.geo.data.ImageAlignment.TopRight -> ImageAlignment.TopRight
    ru.rustore.geo.data.ImageAlignment.BottomLeft -> ImageAlignment.BottomLeft
    ru.rustore.geo.data.ImageAlignment.BottomRight -> ImageAlignment.BottomRight
}

/**
 * Maps the seven preset marker images by name. PresetSrc conversion uses this function.
 */
internal fun ru.rustore.geo.data.MarkerImage.toCommonMarkerImage(): MarkerImage = when(this) {
    ru.rustore.geo.data.MarkerImage.Info -> MarkerImage.Info
    ru.rustore.geo.data.MarkerImage.Person -> MarkerImage.Person
    ru.rustore.geo.data.MarkerImage.Photo -> MarkerImage.Photo
    ru.rustore.geo.data.MarkerImage.Pin -> MarkerImage.Pin
    ru.rustore.geo.data.MarkerImage.Star -> MarkerImage.Star
    ru.rustore.geo.data.MarkerImage.Target -> MarkerImage.Target
    ru.rustore.geo.data.MarkerImage.Warning -> MarkerImage.Warning
}

/* Image Srcs and alignment */

/* Source and layers */

internal fun ru.rustore.geo.data.layers.LineGradientStop.toCommonLineGradientStop() = LineGradientStop(
    offset = offset,
    color = color,
)

/**
 * Converts each stop in list order. Each stop keeps its offset and color unchanged.
 */
internal fun ru.rustore.geo.data.layers.LineGradient.toCommonLineGradient() = LineGradient(
    stops = stops.map { it.toCommonLineGradientStop() }
)

/**
 * Linear and Standard are rebuilt with no arguments, so nothing from the source instance is copied
 * for them. Only Custom forwards a value, its curve.
 */
internal fun ru.rustore.geo.data.CameraCurve.toCommonCameraCurve() = when(this) {
    is ru.rustore.geo.data.CameraCurve.Linear -> ru.brisarex.geo.data.CameraCurve.Linear()
    is ru.rustore.geo.data.CameraCurve.Standard -> ru.brisarex.geo.data.CameraCurve.Standard()
    is ru.rustore.geo.data.CameraCurve.Custom -> ru.brisarex.geo.data.CameraCurve.Custom(curve)
}

/**
 * Forwards opacity for CustomOpacity and opacityField for SourceOpacity unchanged.
 */
internal fun ru.rustore.geo.data.layers.PaintOpacity.toCommonPaintOpacity() = when(this) {
    is ru.rustore.geo.data.layers.PaintOpacity.CustomOpacity -> PaintOpacity.CustomOpacity(opacity)
    is ru.rustore.geo.data.layers.PaintOpacity.SourceOpacity -> PaintOpacity.SourceOpacity(opacityField)
}

/**
 * Forwards color for CustomColor and colorField for SourceColor unchanged.
 */
internal fun ru.rustore.geo.data.layers.PaintColor.toCommonPaintColor() = when(this) {
    is ru.rustore.geo.data.layers.PaintColor.CustomColor -> PaintColor.CustomColor(color)
    is ru.rustore.geo.data.layers.PaintColor.SourceColor -> PaintColor.SourceColor(colorField)
}

/**
 * The two branches return different classes, so the inferred return type is their common
 * supertype, which is why toCommonLayer casts the result. A null lineGradient stays null.
 * lineWidth and lineDasharray pass through unchanged.
 */
internal fun ru.rustore.geo.data.layers.PaintProperties.toCommonPaintProperties() = when(this) {
    is ru.rustore.geo.data.layers.FillPaintProperties -> FillPaintProperties(
        fillColor = fillColor.toCommonPaintColor(),
        fillOpacity = fillOpacity.toCommonPaintOpacity(),
    )
    is ru.rustore.geo.data.layers.LinePaintProperties -> LinePaintProperties(
        lineColor = lineColor.toCommonPaintColor(),
        lineWidth = lineWidth,
        lineOpacity = lineOpacity.toCommonPaintOpacity(),
        lineDasharray = lineDasharray,
        lineGradient = lineGradient?.toCommonLineGradient(),
    )
}

/**
 * Each cast holds when the layer's paint properties are of the matching kind, because
 * toCommonPaintProperties turns fill into fill and line into line. A FillLayer carrying line
 * properties, or the reverse, would throw ClassCastException here.
 */
internal fun ru.rustore.geo.data.layers.Layer.toCommonLayer() = when(this) {
    is ru.rustore.geo.data.layers.FillLayer -> ru.brisarex.geo.data.layers.FillLayer(
        layerId = layerId,
        sourceId = sourceId,
        paintProperties = paintProperties.toCommonPaintProperties() as FillPaintProperties
    )
    is ru.rustore.geo.data.layers.LineLayer -> ru.brisarex.geo.data.layers.LineLayer(
        layerId = layerId,
        sourceId = sourceId,
        paintProperties = paintProperties.toCommonPaintProperties() as LinePaintProperties
    )
}

/**
 * Keeps each source's id and kind. Only CircleSource needs a nested conversion, for its center.
 * GeoJSON and polyline data and lineMetrics are passed through unchanged.
 */
internal fun ru.rustore.geo.data.layers.MapDataSource.toCommonMapDataSource() = when(this) {
    is ru.rustore.geo.data.layers.CircleSource -> ru.brisarex.geo.data.layers.CircleSource(
        id = id,
        center = center.toCommonLatLon(),
        radius = radius,
        steps = steps,
    )
    is ru.rustore.geo.data.layers.GeojsonSource -> ru.brisarex.geo.data.layers.GeojsonSource(
        id = id,
        geojsonData = geojsonData,
        lineMetrics = lineMetrics,
    )
    is ru.rustore.geo.data.layers.PolylineSource -> ru.brisarex.geo.data.layers.PolylineSource(
        id = id,
        polylineData = polylineData,
        lineMetrics = lineMetrics,
    )
}

/* Source and layers */

internal fun MapError.toRustoreMapError(): ru.rustore.geo.data.MapError = when(this) {
    is ru.brisarex.geo.data.WebError.CommonWebError ->
        ru.rustore.geo.data.WebError.CommonWebError(exception = exception)
    is ru.brisarex.geo.data.WebError.HttpError -> ru.rustore.geo.data.WebError.HttpError(
        request = request,
        errorResponse = errorResponse,
    )
    is ru.brisarex.geo.data.WebError.SslError -> ru.rustore.geo.data.WebError.SslError(
        handler = handler,
        error = error,
    )
    is ru.brisarex.geo.data.WebError.TooManyRedirects -> ru.rustore.geo.data.WebError.TooManyRedirects(
        cancelMsg = cancelMsg,
        continueMsg = continueMsg,
    )
    is ru.brisarex.geo.data.WebError.WebResourceLoadingError ->
        ru.rustore.geo.data.WebError.WebResourceLoadingError()
    // These two errors are matched by equality as single objects, unlike the class branches
    // matched with is.
    ru.brisarex.geo.data.ListenerNotProvidedError -> ru.rustore.geo.data.ListenerNotProvidedError
    // Maps to the single object of the same name on the other side.
    ru.brisarex.geo.data.PermissionsNotProvidedError -> ru.rustore.geo.data.PermissionsNotProvidedError
    is ru.brisarex.geo.data.InternalMapError -> ru.rustore.geo.data.InternalMapError(throwable)
}

/**
 * Mirror of toRustoreMapError. WebResourceLoadingError is rebuilt with no arguments, so nothing
 * from the source instance is carried. InternalMapError forwards the same throwable.
 */
internal fun ru.rustore.geo.data.MapError.toCommonMapError(): MapError = when(this) {
    is ru.rustore.geo.data.WebError.CommonWebError ->
        ru.brisarex.geo.data.WebError.CommonWebError(exception = exception)
    is ru.rustore.geo.data.WebError.HttpError -> ru.brisarex.geo.data.WebError.HttpError(
        request = request,
        errorResponse = errorResponse,
    )
    is ru.rustore.geo.data.WebError.SslError -> ru.brisarex.geo.data.WebError.SslError(
        handler = handler,
        error = error,
    )
    is ru.rustore.geo.data.WebError.TooManyRedirects -> ru.brisarex.geo.data.WebError.TooManyRedirects(
        cancelMsg = cancelMsg,
        continueMsg = continueMsg,
    )
    is ru.rustore.geo.data.WebError.WebResourceLoadingError ->
        ru.brisarex.geo.data.WebError.WebResourceLoadingError()
    // Matched by equality as a single object, like the branch below.
    ru.rustore.geo.data.ListenerNotProvidedError -> ru.brisarex.geo.data.ListenerNotProvidedError
    // Maps to the single object of the same name on the other side.
    ru.rustore.geo.data.PermissionsNotProvidedError -> ru.brisarex.geo.data.PermissionsNotProvidedError
    is ru.rustore.geo.data.InternalMapError -> ru.brisarex.geo.data.InternalMapError(throwable)
}
