package adapters

import android.location.Location
import ru.cyvezo.transport.api.models.map.MapTag

class DistanceComparator(private val mapOwner : ServicePointAdapter) : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        // Both arguments must be MapTag, or the cast throws ClassCastException.
        o1 as MapTag
        o2 as MapTag

        // The provider name is empty because these Locations are used only as points to measure
        // distance to.
        val oldlocT: Location = Location("")
        oldlocT.longitude = o1.lng.toDouble()
        oldlocT.latitude = o1.lat.toDouble()

        val newlocT: Location = Location("")
        newlocT.longitude = o2.lng.toDouble()
        newlocT.latitude = o2.lat.toDouble()

        // Two tags at the same distance compare as 0. This needs a
        // non-null location in mapOwner.
        return mapOwner.location!!.distanceTo(oldlocT).compareTo(mapOwner.location!!.distanceTo(newlocT))

    }

}
