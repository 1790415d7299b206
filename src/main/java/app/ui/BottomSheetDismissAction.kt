/*
 * A two-argument callback that ignores the map and screen locations it receives and dismisses the
 * host's service point sheet, if one is set.
 */
package app.ui

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.ScreenLocation

class BottomSheetDismissAction(
    private val sheetHost: OpenMapFragment
) : Function2<MapLocation, ScreenLocation, Unit> {
    override fun invoke(location: MapLocation, screenLocation: ScreenLocation) {
        val sheet: BottomSheetDialogFragment? = sheetHost.servicePointSheet
        if (sheet != null) sheet.dismiss()
    }
}
