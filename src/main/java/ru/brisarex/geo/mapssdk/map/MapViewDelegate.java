/*
 * Declares the map view operations that the compass and location-button controllers receive at
 * initialize. It covers most of the MapController surface plus gesture-state queries, location and
 * bearing following, position visibility and icon, MapEvent subscription, and removal of the click
 * and long-click listeners. Of these methods, the compass mode states call only followBearing and
 * setBearing. Parameter names here are positional (z, f, d, str), so MapController is the place to
 * read what each slot is named.
 */
package ru.brisarex.geo.mapssdk.map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import java.util.List;

import ru.brisarex.geo.data.Cluster;
import ru.brisarex.geo.data.LatLon;
import ru.brisarex.geo.data.MapBounds;
import ru.brisarex.geo.data.MapCameraOptions;
import ru.brisarex.geo.data.MapCommonEvent;
import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.data.MapStyle;
import ru.brisarex.geo.data.MarkerEntity;
import ru.brisarex.geo.data.ScreenLocation;
import ru.brisarex.geo.data.layers.Layer;
import ru.brisarex.geo.data.layers.MapDataSource;
import ru.brisarex.geo.mapssdk.map.event.MapEvent;

import kotlin.Unit;

public interface MapViewDelegate {

    /**
     * These boolean queries pair by name with enableDragPan and enableZoomRotate below.
     */
    boolean isDragPanEnabled();

    boolean isZoomRotateEnabled();

    void enableDragPan(boolean value);

    void enableZoomRotate(boolean value);

    void setCenter(MapLocation mapLocation, boolean z);

    void setCenterWithZoom(MapLocation mapLocation, float f, boolean z);

    /**
     * Bearing and zoom are read as boxed Doubles but written as float.
     */
    Double getBearing();

    Double getZoom();

    void setZoom(float zoom, boolean z);

    /**
     * BlackArrowState calls this with 0f and false, right after followBearing(false).
     */
    void setBearing(float bearing, boolean z);

    void setDriveMode(boolean z);

    /**
     * The compass states do not call this one.
     */
    void followLocation(boolean z);

    /**
     * BlueFollowState passes true here; BlackArrowState and BackgroundArrowState pass false.
     */
    void followBearing(boolean z);

    boolean isMyPositionVisible();

    void setCurrentLocation(MapLocation mapLocation);

    void setCurrentLocationHidden(boolean z);

    void setCurrentLocationMarkerColor(String str);

    void onCreate(kotlin.jvm.functions.Function0<Unit> function0);

    void onDestroy();

    void onPause();

    void onResume();

    /**
     * Handlers take a MapEvent; unsubscribe below takes a handler of the same type.
     */
    void subscribe(Function1<? super MapEvent, Unit> function1);

    void unsubscribe(Function1<? super MapEvent, Unit> function1);

    void changeStyle(MapStyle mapStyle);

    LatLon getCenterCoordinates();

    String getCurrentLocationMarkerColor();

    MapBounds getMapBounds();

    /**
     * MapController names its scale getter getScale instead.
     */
    Double getMapScale();

    void setOnMarkerClickListener(Function2<? super String, ? super MapLocation, Unit> function2);

    void addMapDataSource(MapDataSource mapDataSource);

    void addLayer(Layer layer);

    void setOnClusterClickListener(Function1<? super MapLocation, Unit> function1);

    void removeSource(String str);

    void removeLayer(String str);

    void removeClusterClickListener();

    void setOnMapClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    /**
     * MapController declares no removal method for the click or long-click listeners; this
     * interface has both.
     */
    void removeMapClickListener();

    void setMapCommonEventsListener(Function1<? super MapCommonEvent, Unit> function1);

    void removeMapCommonEventsListener();

    void setOnMapLongClickListener(Function2<? super MapLocation, ? super ScreenLocation, Unit> function2);

    void removeMapLongClickListener();

    void setOnMapMoveListener(Function3<? super MapLocation, ? super java.lang.Double, ? super MapBounds, Unit> function3);

    void setOnZoomChangedListener(Function2<? super java.lang.Double, ? super java.lang.Double, Unit> function2);

    void removeZoomChangedListener();

    void removeOnMapMoveListener();

    void setMinMaxZoom(float f, float f2);

    void zoomOut(float delta, boolean z);

    void zoomIn(float delta, boolean z);

    /**
     * In MapController the same four positions are named left, top, right and bottom padding,
     * followed by the animate flag.
     */
    void setPadding(double d, double d2, double d3, double d4, boolean z);

    void setNextPadding(double d, double d2, double d3, double d4);

    void showPopUp(String str, String str2);

    void hidePopUp(String str);

    void addCluster(Cluster cluster);

    void removeCluster(String str);

    void removeMarkerClickListener();

    void addMarker(MarkerEntity markerEntity);

    void addMarkers(List<MarkerEntity> list);

    void addSourcesAndLayers(List<? extends MapDataSource> list, List<? extends Layer> list2);

    void getScreenCoordinates(LatLon latLon, Function2<? super LatLon, ? super ScreenLocation, Unit> function2);

    /**
     * The final double sits where MapController's moveMarker takes durationSec.
     */
    void moveMarker(String str, MapLocation mapLocation, boolean z, double d);

    void removeMarker(String str);

    void removeAllMarkers();

    void getCoordinates(ScreenLocation screenLocation, Function2<? super ScreenLocation, ? super MapLocation, Unit> function2);

    /**
     * Takes no arguments, unlike the other current-location setters.
     */
    void setMyPositionIcon();

    /**
     * Has the same shape as MapController.flyTo: a LatLon, a boolean, a boxed Integer and the
     * camera options.
     */
    void flyTo(LatLon latLon, boolean z, Integer num, MapCameraOptions mapCameraOptions);

    void fitBounds(LatLon latLon, LatLon latLon2, boolean z);
}
