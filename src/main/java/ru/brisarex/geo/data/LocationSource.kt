/*
 * Contract to start and stop location updates and report map errors through listeners.
 */
package ru.brisarex.geo.data

interface LocationSource {
  fun activate(listener: (location: MapLocation) -> Unit)
  fun activate()
  fun deactivate()
  fun setMapErrorListener(listener: (error: MapError) -> Unit)
}
