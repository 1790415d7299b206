/*
 * Contract to start and stop a location feed, optionally delivering each MapLocation to a
 * callback, and to report MapError values.
 */
package ru.rustore.geo.data

public interface LocationSource {
    fun activate()
    fun activate(callback: (MapLocation) -> Unit)
    fun deactivate()
    fun setMapErrorListener(listener: (MapError) -> Unit)
}
