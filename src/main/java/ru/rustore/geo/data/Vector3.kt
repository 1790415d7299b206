package ru.rustore.geo.data

/**
 * A sensor reading of three axes, as the map takes it from an OrientationSource. Readings are equal
 * when x, y and z are, whatever the sensor kind.
 */
public open class Vector3(
    public val x: Float,
    public val y: Float,
    public val z: Float,
) {
    override fun equals(other: Any?): Boolean =
        other is Vector3 && x == other.x && y == other.y && z == other.z

    override fun hashCode(): Int = ((x + 0f).hashCode() * 31 + (y + 0f).hashCode()) * 31 + (z + 0f).hashCode()

    override fun toString(): String = "Vector3(x=$x, y=$y, z=$z)"

    public companion object {
        public val EMPTY: Vector3 = Vector3(0f, 0f, 0f)
    }
}
