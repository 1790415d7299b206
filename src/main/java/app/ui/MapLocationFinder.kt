/*
 * Maps a clicked map location id back to one of the owner's tags and moves the camera there. The
 * click is logged first, and an id that matches no tag is ignored.
 */
package app.ui

import app.prefs.CryptoUtils2
import app.prefs.HexUtils
import app.prefs.Logging
import java.security.MessageDigest
import ru.cyvezo.transport.api.models.map.MapTag
import ru.rustore.geo.data.MapLocation

class MapLocationFinder(private val owner: OpenMapFragment) :
    (String, MapLocation) -> Unit {

    override fun invoke(id: String, location: MapLocation) {
        Logging.log("OpenMap", "id = $id, locatin = $location", false)
        // a tag matches when the hex SHA-256 of its name and coordinates equals the id
        owner.tags.find {
            // Tags are hashed one at a time until the first match, so the cost grows with the
            // number of tags.
            val digest = CryptoUtils2.toBytes(it.name + it.lat + it.lng)
            val messageDigest = MessageDigest.getInstance("SHA-256", "SC")
            messageDigest.update(digest)
            HexUtils.toHex(messageDigest.digest()) == id
        }.let {
            if (it != null) {
                owner.moveCameraToMarker(
                    it.lat, it.lng,
                    17f,
                    it
                )
            }
        }
    }
}
