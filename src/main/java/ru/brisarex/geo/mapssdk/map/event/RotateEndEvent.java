/*
 * Marks the end of a rotation, with the same flag and bearing as RotateEvent.
 */
package ru.brisarex.geo.mapssdk.map.event;

public final class RotateEndEvent extends RotateEvent {
  public RotateEndEvent(
      final boolean byUser,
      final double bearing
  ) {
    super(byUser, bearing);
  }
}
