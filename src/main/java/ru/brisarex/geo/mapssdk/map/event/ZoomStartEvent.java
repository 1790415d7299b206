/*
 * Marks the start of a zoom, carrying the flag, zoom level and scale of ZoomEvent.
 */
package ru.brisarex.geo.mapssdk.map.event;

public final class ZoomStartEvent extends ZoomEvent {
  public ZoomStartEvent(
      final boolean byUser,
      final double zoom,
      final double scale
  ) {
    super(byUser, zoom, scale);
  }
}
