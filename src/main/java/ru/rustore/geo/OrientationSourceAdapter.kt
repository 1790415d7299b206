package ru.rustore.geo

import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.Vector3
import ru.rustore.geo.internal.toCommonVector3
import ru.rustore.geo.data.OrientationSource as ExternalOrientationSource

/**
 * Adapter class that bridges between external and internal orientation source implementations.
 * 
 * This adapter allows external implementations of [OrientationSource] to be used with
 * the internal map components. It follows the Adapter design pattern by:
 * - Converting between external and internal data models
 * - Delegating all method calls to the external implementation
 * - Ensuring type compatibility between external and internal APIs
 */
class OrientationSourceAdapter(
    externalSource: ExternalOrientationSource,
) : OrientationSource {

    private val delegate: ExternalOrientationSource = externalSource

    /**
     * Each external vector is converted to the common Vector3 before the listener runs, once per
     * update.
     */
    override fun activate(listener: (Vector3) -> Unit) {
        delegate.activate { externalVector3 ->
            // Convert external vector to internal vector
            listener(externalVector3.toCommonVector3())
        }
    }

    /**
     * Deactivation goes straight to the delegate. Stopping updates is left to the external source.
     */
    override fun deactivate() = delegate.deactivate()
}
