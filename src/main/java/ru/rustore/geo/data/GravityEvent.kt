/*
 * Three-component gravity reading that only this module can build; EMPTY has every component at
 * zero.
 */
package ru.rustore.geo.data

public class GravityEvent internal constructor(
    x: Float,
    y: Float,
    z: Float
): Vector3(x, y, z) {

    public companion object {
        public val EMPTY: GravityEvent = GravityEvent(0f, 0f, 0f)
    }
}
