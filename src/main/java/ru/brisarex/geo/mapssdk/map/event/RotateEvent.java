/*
 * Rotation event holding a bearing and a flag. isAnimated returns the flag passed as byUser, so a
 * user-driven rotation counts as animated.
 */
package ru.brisarex.geo.mapssdk.map.event;

public class RotateEvent extends MapEvent {

  public RotateEvent(
      final boolean byUser,
      final double bearing
  ) {
    super();
    this.byUser = byUser;
    this.bearing = bearing;
  }

  @Override
  public boolean isAnimated() {
    return byUser;
  }

  public final double getBearing() {
    return bearing;
  }

  /**
   * Both values are fixed at construction, and subclasses reach them only through the getters.
   */
  private final boolean byUser;
  private final double bearing;
}
