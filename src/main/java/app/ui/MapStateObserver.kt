/*
 * Applies map-screen LiveData updates to OpenMapFragment, with kind choosing the branch. Kind 0
 * stores the location, kind 1 shows or hides the city selector, and kind 2 selects a city and
 * marks a refresh. Any other kind applies a MapItem: it feeds the adapter, rebuilds the filter
 * drawer while cameraPending is set, builds markers and passes them to SetMarkersTask in a
 * coroutine. The adapter reads the location stored by kind 0, so a MapItem uses whatever location
 * is held when it arrives.
 */
package app.ui

import app.prefs.DeviceInfo
import app.prefs.HexUtils
import android.location.Location
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch
import app.prefs.CryptoUtils2
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapItem
import ru.ps55.omka.R
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.data.ResourceSrc

class MapStateObserver
constructor (private val owner: OpenMapFragment, private val kind: Int) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        when (kind) {

            0 -> {
                (it as Location?).let {
                    owner.location = it
                }
            }

            1 -> {
                (it as String).let {
                    // An empty name hides the whole selector frame rather than showing blank text.
                    if (it.isNotEmpty()) {
                        owner.cityName.text = it
                        owner.citySelectorFrame.visibility = View.VISIBLE
                    } else {
                        owner.citySelectorFrame.visibility = View.GONE
                    }
                }
            }

            2 -> {
                (it as Int?)?.let { city ->

                    owner.regionViewModel.selectCity(city)
                    // After the city is selected, update is called and the activity is flagged
                    // with refreshPending; a null id does nothing.
                    owner.regionViewModel.update()
                    (owner.requireActivity() as NewMainActivity).refreshPending = true
                }
            }

            //MAP INFO UPDATE
            else -> {
                val item = it as MapItem

                (owner.activity as NewMainActivity).loadingStart()

                // Bounds are cleared only when a camera move is pending, and before the adapter
                // update.
                if (owner.cameraPending) {
                    owner.bounds = null
                }

                // The adapter receives mutable copies of the item's lists plus the last stored
                // location.
                owner.adapter.updateData(
                    item.tags.toMutableList(),
                    item.features.toMutableList(),
                    item.groups.toMutableList(),
                    owner.location
                )

                //Fill the filter menu
                if (owner.cameraPending) {
                    // While the chips are being built, the filter item is hidden and the drawer is
                    // locked closed.
                    owner.filterItem?.isVisible = false
                    owner.filterVisible = false
                    if ((owner.drawer != null)) {
                        owner.drawer?.isEnabled = false
                        owner.drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    }

                    val groups = item.groups
                    val features = item.features

                    owner.filterPointsList.removeAllViews()
                    // These are the ids of the features mapViewModel currently holds, or an empty
                    // list when its value is null. The same list instance is handed to every
                    // chip's listener.
                    val favoriteIds = owner.mapViewModel.features.value.orEmpty().mapTo(ArrayList()) { it.id }

                    owner.filterVisible = false

                    if ((owner.drawer != null)) {
                        owner.drawer?.isEnabled = false
                        owner.drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    }

                    groups.forEachIndexed { groupIndex, group ->
                        val header = TextView(owner.activity).apply {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, owner.resources.getDimension(R.dimen.dimen_17sp))
                            setTextColor(ContextCompat.getColor(App.appContext(), R.color.mapFilterGroupColor))
                            typeface = ResourcesCompat.getFont(App.appContext(), R.font.opensans_semibold)
                            text = group.name
                            // Each header except the first gets 15 dp of top padding to separate
                            // groups, and every header gets 15 dp of bottom padding.
                            setPadding(0, if (groupIndex > 0) app.util.AppHelpers.dp(15) else 0, 0, app.util.AppHelpers.dp(15))
                        }
                        owner.filterPointsList.addView(header)

                        val chipGroup = ChipGroup(owner.activity, null)
                        chipGroup.chipSpacingVertical = app.util.AppHelpers.dp(10)

                        features.forEach { feature ->
                            if (feature.group == group.id && feature.filter) {
                                val chip = owner.layoutInflater.inflate(R.layout.filter_chip, null, false) as Chip
                                chip.text = feature.name
                                chip.setOnCheckedChangeListener(FilterChipListener(owner, feature, favoriteIds, 1))
                                chipGroup.addView(chip)
                                owner.filterVisible = true
                            }
                        }

                        owner.filterPointsList.addView(chipGroup)
                    }

                    Logging.log("SHOWMAPFILTER", owner.filterVisible.toString(), false)

                    Logging.log("FILTER_SHOW", "2", false)
                    // If no group has a filterable feature, the filter item stays hidden and the
                    // drawer stays locked closed.
                    owner.filterItem?.isVisible = owner.filterVisible
                    owner.drawer?.isEnabled = owner.filterVisible
                    owner.drawer?.setDrawerLockMode(if (owner.filterVisible) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

                    // With the flag cleared, later MapItems still refresh the adapter and markers
                    // but leave the built filter list unchanged.
                    owner.cameraPending = false
                }

                owner.markers = item.tags.map {

                    // The marker id comes only from the tag's name, latitude and longitude, joined
                    // without separators. For example, a name Stop at 55.0, 73.3 yields the text
                    // Stop55.073.3.
                    MarkerEntity(
                        HexUtils.toHex(DeviceInfo.sha256(CryptoUtils2.toBytes(it.name + it.lat + it.lng))),
                        MapLocation(it.lat, it.lng),
                        ResourceSrc(R.drawable.map_vector_marker)
                    )
                }

                owner.tags = item.tags
                // The list is copied into a local so the launched task works with this update's
                // markers even if owner.markers is replaced before the task runs.
                val markers = owner.markers
                app.util.AppHelpers.scope(owner).launch {
                    SetMarkersTask(owner, markers).run()
                }
                // If the map has not loaded yet, the loading started at the top of this branch is
                // not ended here.
                if (owner.mapLoaded) {
                    (owner.activity as NewMainActivity).loadingEnd()
                }
            }
        }
    }
}
