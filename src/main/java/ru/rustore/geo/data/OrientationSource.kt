/*
 * Orientation provider; activate takes a callback that receives Vector3 values, and deactivate
 * takes no arguments.
 */
package ru.rustore.geo.data

interface OrientationSource {
    fun activate(listener: (degree: Vector3) -> Unit)
    fun deactivate()
}
