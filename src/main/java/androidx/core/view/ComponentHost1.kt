package androidx.core.view

import android.content.Context
import android.location.Location
import ru.ps55.omka.R
import kotlin.math.roundToInt

/**
 * Distance text for list rows.
 */
object ComponentHost1 {

    /** Metres below one kilometre, otherwise kilometres with one decimal. */
    @JvmStatic
    fun formatDistance(from: Location, to: Location, context: Context): String {
        val metres = from.distanceTo(to)
        return if (metres < 1000f) {
            context.getString(R.string.distance_m, metres.roundToInt())
        } else {
            context.getString(R.string.distance_km, metres / 1000f)
        }
    }
}
