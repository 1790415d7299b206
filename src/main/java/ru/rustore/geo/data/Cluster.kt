package ru.rustore.geo.data

/**
 * 'Cluster' represents a group of map objects that are located in close proximity
 * @param id A unique identifier in string format, which needs to be provided
 * @param markers A list of markers
 * @param radius Cluster radius
 * @param textColor Cluster text color set in CSS format
 * @param backgroundColor Cluster background color set in CSS format
 */
public data class Cluster(
    val id: String,
    val markers: List<MarkerEntity>,
    val radius: Int,
    val textColor: String? = null,
    val backgroundColor: String? = null,
)
