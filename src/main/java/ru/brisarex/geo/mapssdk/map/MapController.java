/*
 * Declares the public map control surface: style, data sources and layers, markers, clusters and
 * pop-ups, and the camera (center, zoom, bearing, padding, bounds, fly-to). It also covers gesture
 * switches, current-location display, location and orientation sources, listeners for clicks,
 * moves, zoom and common events, error listeners, and host lifecycle calls. Most members share
 * name and signature with MapViewDelegate. setLocationSource, setOrientationSource and
 * addOnErrorListener have no counterpart there, and the delegate names its scale getter
 * getMapScale.
 */
package ru.brisarex.geo.mapssdk.map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.util.List;

import ru.brisarex.geo.data.Cluster;
import ru.brisarex.geo.data.LatLon;
import ru.brisarex.geo.data.LocationSource;
import ru.brisarex.geo.data.MapBounds;
import ru.brisarex.geo.data.MapCameraOptions;
import ru.brisarex.geo.data.MapCommonEvent;
import ru.brisarex.geo.data.MapError;
import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.MapStyle;
import ru.brisarex.geo.data.MarkerEntity;
import ru.brisarex.geo.data.OrientationSource;
import ru.brisarex.geo.data.ScreenLocation;
import ru.brisarex.geo.data.layers.Layer;
import ru.brisarex.geo.data.layers.MapDataSource;

import kotlin.Unit;

public interface MapController {

    void changeStyle(MapStyle mapStyle);

    /**
     * The listener receives a String and then a MapLocation.
     */
    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> clickListener);

    void addMapDataSource(MapDataSource dataSource);

    void addLayer(Layer layer);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> clusterClickListener);

    void removeSource(String nodeId);

    void removeLayer(String nodeId);

    void removeClusterClickListener();

    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> mapClickListener);

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> listener);

    void removeMapCommonEventsListener();

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> listener);

    /**
     * The listener receives a MapLocation, a Double and a MapBounds, in that order.
     */
    void setOnMapMoveListener(Function3<? super MapLocation, ? super java.lang.Double, ? super MapBounds, Unit> listener);

    /**
     * The listener receives two Double values.
     */
    void setOnZoomChangedListener(Function2<? super java.lang.Double, ? super java.lang.Double, Unit> listener);

    void removeZoomChangedListener();

    void removeOnMapMoveListener();

    void setZoom(float zoom, boolean animate);

    void setMinMaxZoom(float minZoom, float maxZoom);

    void zoomOut(float zoom, boolean animate);

    void zoomIn(float zoom, boolean animate);

    void setCenter(MapLocation location, boolean animate);

    void setCenterWithZoom(MapLocation location, float zoom, boolean animate);

    void addMarker(MarkerEntity markerEntity);

    /**
     * Arguments run left, top, right, bottom, then the animate flag. setNextPadding takes the same
     * four values in the same order, without the flag.
     */
    void setPadding(double leftPadding, double topPadding, double rightPadding, double bottomPadding, boolean animate);

    void setNextPadding(double leftPadding, double topPadding, double rightPadding, double bottomPadding);

    void showPopUp(String markerId, String htmlText);

    void hidePopUp(String markerId);

    void removeMarkerClickListener();

    void setCurrentLocationMarkerColor(String color);

    void setLocationSource(LocationSource locationSource);

    void setOrientationSource(OrientationSource locationSource);

    void addOnErrorListener(Function1<? super MapError, Unit> listener);

    /**
     * Takes two LatLon points and an animate flag rather than a MapBounds.
     */
    void fitBounds(LatLon p1, LatLon p2, boolean animated);

    void setCurrentLocation(MapLocation location);

    void setCurrentLocationHidden(boolean hidden);

    void addSourcesAndLayers(List<? extends MapDataSource> sources, List<? extends Layer> layers);

    /**
     * Returns nothing directly; the result arrives through a callback taking a LatLon and a
     * ScreenLocation.
     */
    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> callback);

    /**
     * The duration is a double, separate from the animate flag.
     */
    void moveMarker(String markerId, MapLocation location, boolean animate, double durationSec);

    void removeMarker(String markerId);

    void removeAllMarkers();

    /**
     * The marker color is read as a String, the same type setCurrentLocationMarkerColor takes.
     */
    java.lang.String getCurrentLocationMarkerColor();

    LatLon getCenterCoordinates();

    /**
     * Bearing and zoom are read back as boxed Doubles, while setBearing and setZoom take float.
     */
    java.lang.Double getBearing();

    java.lang.Double getZoom();

    void setBearing(float bearing, boolean animate);

    void setDriveMode(boolean enabled);

    /**
     * onCreate takes a completion-style callback; onDestroy, onResume and onPause take none.
     */
    void onCreate(kotlin.jvm.functions.Function0<Unit> callback);

    void onDestroy();

    void onResume();

    void onPause();

    /**
     * The reverse of getScreenCoordinates: the callback takes a ScreenLocation and then a
     * MapLocation.
     */
    void getCoordinates(ScreenLocation screenPos, Function2<? super ScreenLocation, ? super MapLocation, Unit> callback);

    java.lang.Double getScale();

    void addCluster(Cluster cluster);

    void removeCluster(String id);

    /**
     * padding is a boxed Integer, and zoomIn here is a boolean flag, unlike the zoomIn method.
     */
    void flyTo(LatLon location, boolean zoomIn, java.lang.Integer padding, MapCameraOptions cameraOptions);

    void enableDragPan(boolean enabled);

    void enableZoomRotate(boolean enabled);

    MapBounds getMapBounds();

    /**
     * Takes a List of MarkerEntity, not a wildcard list as addSourcesAndLayers does.
     */
    void addMarkers(List<MarkerEntity> markers);
}
