/*
 * Map error variant that wraps a Throwable for callers to inspect.
 */
package ru.brisarex.geo.data

class InternalMapError(
  val throwable: Throwable,
) : MapError()
