/*
 * Map data source holding raw GeoJSON bytes; equality and hashing compare those bytes by content,
 * not by array identity.
 */
package ru.brisarex.geo.data.layers

data class GeojsonSource(
    override val id: String,
    val geojsonData: ByteArray,
    val lineMetrics: Boolean
) : MapDataSource() {

    // lineMetrics is not part of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GeojsonSource

        if (id != other.id) return false
        // contentEquals compares bytes, so two sources with equal data in separate arrays are
        // equal.
        if (!geojsonData.contentEquals(other.geojsonData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + geojsonData.contentHashCode()
        return result
    }
}
