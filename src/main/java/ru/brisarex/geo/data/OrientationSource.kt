/*
 * Contract for a source of Vector3 values that reaches its callback between activate and
 * deactivate.
 */
package ru.brisarex.geo.data

interface OrientationSource {
    fun activate(callback: (Vector3) -> Unit)
    fun deactivate()
}
