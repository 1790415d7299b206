/*
 * Turns a parsed JsonEvent from the map page into the MapEvent subclass that matches its
 * JsEventType. convert runs one chain of conditional expressions that compares the type against
 * each constant in turn, then builds the event from the fields that type uses. The move-family
 * events share one layout: user flag, centre latitude and longitude, zoom, and a MapBounds built
 * southwest then northeast. Zoom events take zoom and scale, rotate events take bearing, and
 * marker, cluster, touch and long-press events take coordinates with an id or a screen point. The
 * mapper has no fields, so calls do not depend on each other.
 */
package ru.brisarex.geo.mapssdk.map.webview;

import ru.brisarex.geo.data.LatLon;
import ru.brisarex.geo.data.MapBounds;
import ru.brisarex.geo.data.ScreenLocation;
import ru.brisarex.geo.mapssdk.map.event.CameraIdleEvent;
import ru.brisarex.geo.mapssdk.map.event.EventConverter;
import ru.brisarex.geo.mapssdk.map.event.MapBoundsEvent;
import ru.brisarex.geo.mapssdk.map.event.MapEndEvent;
import ru.brisarex.geo.mapssdk.map.event.MapEvent;
import ru.brisarex.geo.mapssdk.map.event.MapMoveEndEvent;
import ru.brisarex.geo.mapssdk.map.event.MapPressEvent;
import ru.brisarex.geo.mapssdk.map.event.MapReleaseEvent;
import ru.brisarex.geo.mapssdk.map.event.MapScrollEvent;
import ru.brisarex.geo.mapssdk.map.event.MapStartEvent;
import ru.brisarex.geo.mapssdk.map.event.MapStopEvent;
import ru.brisarex.geo.mapssdk.map.event.MapZoomEndEvent;
import ru.brisarex.geo.mapssdk.map.event.MarkerClickEvent;
import ru.brisarex.geo.mapssdk.map.event.RotateEndEvent;
import ru.brisarex.geo.mapssdk.map.event.RotateEvent;
import ru.brisarex.geo.mapssdk.map.event.RotateStartEvent;
import ru.brisarex.geo.mapssdk.map.event.ZoomEndEvent;
import ru.brisarex.geo.mapssdk.map.event.ZoomEvent;
import ru.brisarex.geo.mapssdk.map.event.ZoomStartEvent;

/**
 * Implements EventConverter for JsonEvent input, and every branch builds and returns a new event
 * object.
 */
public final class JsonEventMapper implements EventConverter<JsonEvent> {

  /**
   * Each type matches at most one branch, so branch order matters only for reading. A constant
   * added to JsEventType needs its own branch here, or it quietly becomes a MapStopEvent.
   */
  @Override
  public MapEvent convert(final JsonEvent event) {
    // A null event yields MapStopEvent(false), the same result as None and unlisted types, so
    // callers always receive a non-null event.
    if (event == null) return new MapStopEvent(false);

    // The type is read once and compared with ==, which is valid for enum constants. A null type
    // matches no branch and ends in MapStopEvent. For example, take a Move event with coords lat
    // 55.7, lng 37.6, zoom 12, and bounds southwest (55.6, 37.5) and northeast (55.8, 37.7). It
    // becomes a MapBoundsEvent with those numbers and MapBounds(LatLon(55.6, 37.5), LatLon(55.8,
    // 37.7)).
    final JsEventType type = event.getType();
    // Each branch reads only the fields its event type needs; coordinates, bounds or point must be
    // present for the types that use them, or the getter chain throws a NullPointerException.
    // Touch and LongPress also need a point array with at least two entries, x then y. MoveStart
    // builds a MapZoomEndEvent, OnClusterClicked a MapScrollEvent, Touch a MapPressEvent and
    // LongPress a MapReleaseEvent, so the class names differ from the JSON type names. Lifecycle
    // types (AllResourcesLoaded, Load, StyleLoad) and the fallback pass a fixed false instead of
    // reading the event. None and any type not listed fall through to
    // MapStopEvent.
    return type == JsEventType.Move ?
        new MapBoundsEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),
            event.getCoords().getLng(),
            event.getZoom(),
            new MapBounds(
                new LatLon(
                    event.getBounds().getSouthwest().getLat(),
                    event.getBounds().getSouthwest().getLng()
                ),
                new LatLon(
                    event.getBounds().getNortheast().getLat(),
                    event.getBounds().getNortheast().getLng()
                )
            )
        ) : type == JsEventType.MoveStart ?
        new MapZoomEndEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),

            event.getCoords().getLng(),
            event.getZoom(),
            new MapBounds(
                new LatLon(
                    event.getBounds().getSouthwest().getLat(),
                    event.getBounds().getSouthwest().getLng()
                ),
                new LatLon(
                    event.getBounds().getNortheast().getLat(),
                    event.getBounds().getNortheast().getLng()
                )
            )
        ) : type == JsEventType.MoveEnd ?
        new MapMoveEndEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),
            event.getCoords().getLng(),
            event.getZoom(),
            new MapBounds(
                new LatLon(
                    event.getBounds().getSouthwest().getLat(),
                    event.getBounds().getSouthwest().getLng()
                ),
                new LatLon(
                    event.getBounds().getNortheast().getLat(),
                    event.getBounds().getNortheast().getLng()
                )
            )
        ) : type == JsEventType.Zoom ?
        new ZoomEvent(
            event.getUserInitiated(),
            event.getZoom(),
            event.getScale()
        ) : type == JsEventType.ZoomStart ?
        new ZoomStartEvent(
            event.getUserInitiated(),
            event.getZoom(),
            event.getScale()
        ) : type == JsEventType.ZoomEnd ?
        new ZoomEndEvent(
            event.getUserInitiated(),
            event.getZoom(),
            event.getScale()
        ) : type == JsEventType.Rotate ?
        new RotateEvent(
            event.getUserInitiated(),
            event.getBearing()
        ) : type == JsEventType.RotateStart ?
        new RotateStartEvent(
            event.getUserInitiated(),
            event.getBearing()
        ) : type == JsEventType.RotateEnd ?
        new RotateEndEvent(
            event.getUserInitiated(),
            event.getBearing()
        ) : type == JsEventType.OnMarkerClicked ?
        new MarkerClickEvent(
            event.getUserInitiated(),
            event.getMarkerId(),
            event.getCoords().getLat(),
            event.getCoords().getLng()
        ) : type == JsEventType.OnClusterClicked ?
        new MapScrollEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),
            event.getCoords().getLng()
        ) : type == JsEventType.AllResourcesLoaded ?
        new CameraIdleEvent(false) : type == JsEventType.Touch ?
        new MapPressEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),
            event.getCoords().getLng(),
            new ScreenLocation(event.getScreenCoords()[0], event.getScreenCoords()[1])
        ) : type == JsEventType.LongPress ?
        new MapReleaseEvent(
            event.getUserInitiated(),
            event.getCoords().getLat(),
            event.getCoords().getLng(),
            new ScreenLocation(event.getScreenCoords()[0], event.getScreenCoords()[1])
        ) : type == JsEventType.Load ?
        new MapStartEvent(false) : type == JsEventType.StyleLoad ?
        new MapEndEvent(false) : new MapStopEvent(false);
  }
}
