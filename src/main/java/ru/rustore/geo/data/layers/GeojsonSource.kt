/*
 * Source holding GeoJSON as raw bytes, with equality overridden to compare array contents.
 */
package ru.rustore.geo.data.layers

data class GeojsonSource(
    override val id: String,
    val geojsonData: ByteArray,
    val lineMetrics: Boolean = false
) : MapDataSource() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GeojsonSource

        if (id != other.id) return false
        // Default data-class equality would compare the array by reference; contentEquals compares
        // bytes.
        if (!geojsonData.contentEquals(other.geojsonData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + geojsonData.contentHashCode()
        return result
    }
}
