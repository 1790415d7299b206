/*
 * Marks the end of a zoom, carrying the flag, zoom level and scale of ZoomEvent.
 */
package ru.brisarex.geo.mapssdk.map.event;

public final class ZoomEndEvent extends ZoomEvent {
  public ZoomEndEvent(
      final boolean byUser,
      final double zoom,
      final double scale
  ) {
    super(byUser, zoom, scale);
  }
}
