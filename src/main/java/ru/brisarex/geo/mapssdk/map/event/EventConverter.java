/*
 * Converts one incoming event object of type T into a MapEvent.
 */
package ru.brisarex.geo.mapssdk.map.event;

public interface EventConverter<T extends Object> {
  public MapEvent convert(T event);
}
