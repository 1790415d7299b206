package ru.brisarex.geo.mapssdk.map.event;

/**
 * Shared base for zoom events, holding the zoom level and map scale together.
 */
public class ZoomEvent extends MapEvent {

  public ZoomEvent(
      final boolean byUser,
      final double zoom,
      final double scale
  ) {
    super();
    this.byUser = byUser;
    this.zoom = zoom;
    this.scale = scale;
  }

  @Override
  public boolean isAnimated() {
    // As with RotateEvent, animation is reported from the byUser flag.
    return byUser;
  }

  public final double getScale() {
    return scale;
  }

  public final double getZoom() {
    return zoom;
  }

  private final boolean byUser;
  private final double zoom;
  private final double scale;
}
