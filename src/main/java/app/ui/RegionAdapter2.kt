package app.ui

import app.prefs.DeviceInfo
import app.prefs.HexUtils
import app.prefs.CryptoUtils2
import ru.cyvezo.transport.api.models.map.MapTag
import ru.ps55.omka.R
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.ResourceSrc

/**
 * Builds the map marker of a service point. The id is the hex SHA-256 of the tag's name and
 * coordinates, the same id MapLocationFinder matches a tapped marker against.
 */
object RegionAdapter2 {
    fun createMarker(tag: MapTag): MarkerEntity {
        return MarkerEntity(
            HexUtils.toHex(DeviceInfo.sha256(CryptoUtils2.toBytes(tag.name + tag.lat + tag.lng))),
            MapLocation(tag.lat, tag.lng),
            ResourceSrc(R.drawable.map_vector_marker)
        )
    }
}
