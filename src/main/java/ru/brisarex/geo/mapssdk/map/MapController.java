package ru.brisarex.geo.mapssdk.map;

import functions.l_2;
import functions.p_2;
import functions.q_2;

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

import u1.k_2;

/**
 * Mirrors MapViewDelegate with descriptive parameter names. It offers no removal for map click or
 * long-click listeners.
 */
public interface MapController {

    void changeStyle(MapStyle mapStyle);

    void setOnMarkerClickListener(p_2<? super String, ? super MapLocation, k_2> clickListener);

    void addMapDataSource(MapDataSource dataSource);

    void addLayer(Layer layer);

    void setOnClusterClickListener(l_2<? super MapLocation, k_2> clusterClickListener);

    void removeSource(String nodeId);

    void removeLayer(String nodeId);

    void removeClusterClickListener();

    void setOnMapClickListener(p_2<? super MapLocation, ? super ScreenLocation, k_2> mapClickListener);

    void setMapCommonEventsListener(l_2<? super MapCommonEvent, k_2> listener);

    void removeMapCommonEventsListener();

    void setOnMapLongClickListener(p_2<? super MapLocation, ? super ScreenLocation, k_2> listener);

    void setOnMapMoveListener(q_2<? super MapLocation, ? super java.lang.Double, ? super MapBounds, k_2> listener);

    void setOnZoomChangedListener(p_2<? super java.lang.Double, ? super java.lang.Double, k_2> listener);

    void removeZoomChangedListener();

    void removeOnMapMoveListener();

    void setZoom(float zoom, boolean animate);

    void setMinMaxZoom(float minZoom, float maxZoom);

    /**
     * zoom here is the amount to change by, which the delegate calls delta, not a target level.
     */
    void zoomOut(float zoom, boolean animate);

    void zoomIn(float zoom, boolean animate);

    void setCenter(MapLocation location, boolean animate);

    void setCenterWithZoom(MapLocation location, float zoom, boolean animate);

    void addMarker(MarkerEntity markerEntity);

    /**
     * Padding order is left, top, right, bottom. setNextPadding takes the same order but has no
     * animate flag.
     */
    void setPadding(double leftPadding, double topPadding, double rightPadding, double bottomPadding, boolean animate);

    void setNextPadding(double leftPadding, double topPadding, double rightPadding, double bottomPadding);

    void showPopUp(String markerId, String htmlText);

    void hidePopUp(String markerId);

    void removeMarkerClickListener();

    void setCurrentLocationMarkerColor(String color);

    void setLocationSource(LocationSource locationSource);

    void setOrientationSource(OrientationSource locationSource);

    void addOnErrorListener(l_2<? super MapError, k_2> listener);

    /**
     * Fits the view to the area spanned by the points p1 and p2.
     */
    void fitBounds(LatLon p1, LatLon p2, boolean animated);

    void setCurrentLocation(MapLocation location);

    void setCurrentLocationHidden(boolean hidden);

    void addSourcesAndLayers(List<? extends MapDataSource> sources, List<? extends Layer> layers);

    /**
     * The result comes back through the callback, paired with the input LatLon, rather than as a
     * return value.
     */
    void getScreenCoordinates(LatLon latLon, p_2<? super LatLon, ? super ScreenLocation, k_2> callback);

    /**
     * durationSec is the length of the move in seconds.
     */
    void moveMarker(String markerId, MapLocation location, boolean animate, double durationSec);

    void removeMarker(String markerId);

    void removeAllMarkers();

    java.lang.String getCurrentLocationMarkerColor();

    LatLon getCenterCoordinates();

    java.lang.Double getBearing();

    java.lang.Double getZoom();

    void setBearing(float bearing, boolean animate);

    void setDriveMode(boolean enabled);

    /**
     * onCreate takes a callback with no arguments. The other lifecycle methods take none.
     */
    void onCreate(d2.a_2<k_2> callback);

    void onDestroy();

    void onResume();

    void onPause();

    /**
     * Works the reverse way of getScreenCoordinates: the callback receives the screen input and
     * its MapLocation.
     */
    void getCoordinates(ScreenLocation screenPos, p_2<? super ScreenLocation, ? super MapLocation, k_2> callback);

    java.lang.Double getScale();

    void addCluster(Cluster cluster);

    void removeCluster(String id);

    void flyTo(LatLon location, boolean zoomIn, java.lang.Integer padding, MapCameraOptions cameraOptions);

    void enableDragPan(boolean enabled);

    void enableZoomRotate(boolean enabled);

    MapBounds getMapBounds();

    void addMarkers(List<MarkerEntity> markers);
}
