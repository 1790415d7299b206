package ru.rustore.geo

import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.rustore.geo.internal.toCommonMapError
import ru.rustore.geo.internal.toCommonMapLocation
import ru.rustore.geo.data.LocationSource as ExternalLocationSource

/**
 * Adapter class that bridges between external and internal location source implementations.
 * 
 * This adapter allows external implementations of [LocationSource] to be used with
 * the internal map components. It follows the Adapter design pattern by:
 * - Converting between external and internal data models
 * - Delegating all method calls to the external implementation
 * - Ensuring type compatibility between external and internal APIs
 */
class LocationSourceAdapter(
    externalLocationSource: ExternalLocationSource,
) : LocationSource {
    
    /**
     * Every call is forwarded to this single source, and the adapter keeps no state of its own.
     */
    private val delegate: ExternalLocationSource = externalLocationSource
    
    /**
     * Forwards activation to external location source.
     */
    override fun activate() = delegate.activate()
    
    /**
     * The listener is wrapped rather than passed through, so each external location is converted
     * to the common model on every delivery. The caller never sees the external type.
     */
    override fun activate(listener: (MapLocation) -> Unit) {
        delegate.activate { externalMapLocation ->
            listener(externalMapLocation.toCommonMapLocation())
        }
    }
    
    /**
     * Forwards deactivation to external location source.
     */
    override fun deactivate() = delegate.deactivate()
    
    /**
     * Forwards error listener to external location source with type conversion.
     */
    override fun setMapErrorListener(onMapError: (MapError) -> Unit) {
        // Errors are converted the same way before reaching the caller. Setting a new listener
        // replaces the wrapper given to the delegate, not any earlier one kept here.
        delegate.setMapErrorListener { externalMapError ->
            onMapError(externalMapError.toCommonMapError())
        }
    }
}
