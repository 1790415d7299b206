/*
 * Marks the start of a rotation, with the same flag and bearing as RotateEvent.
 */
package ru.brisarex.geo.mapssdk.map.event;

public final class RotateStartEvent extends RotateEvent {
  public RotateStartEvent(
      final boolean byUser,
      final double bearing
  ) {
    super(byUser, bearing);
  }
}
