/*
 * Routes observed LiveData values and Google Map events into updates of a MapFragment's views and
 * shared fields. The constructor's type decides how onChanged casts its value: a city name, a city
 * id, a list, a MapItem with tags, features and groups, or otherwise a location. A MapItem feeds
 * the list adapter and a cluster-loading coroutine, and while shouldMoveCamera is set it also
 * rebuilds the filter drawer. The click handlers share selectedClusterItem and selectedIcon with
 * the fragment so that a newly tapped marker gets the highlight icon, the previous one gets its
 * saved icon back, and a map tap reverts it too.
 */
package app.ui

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.util.AppHelpers
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.map.ClusterMapItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager
import kotlinx.coroutines.launch
import app.prefs.Logging
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapFeature
import ru.cyvezo.transport.api.models.map.MapItem
import ru.ps55.omka.R
import kotlin.math.pow

/**
 * Each instance handles one observed stream chosen by type; the camera, cluster and map click
 * callbacks do not look at type.
 */
class MapEventListener(val mapFragment: MapFragment, val type: Int) :
    Observer<Any?>,
    GoogleMap.OnCameraChangeListener,
    ClusterManager.OnClusterItemClickListener<ClusterMapItem>,
    ClusterManager.OnClusterClickListener<ClusterMapItem>,
    GoogleMap.OnMapClickListener {
    /**
     * The cast in each branch depends on type, so a value of another kind for that type throws
     * ClassCastException.
     */
    override fun onChanged(t: Any?) {
        //t: String = Название города
        when (type) {
            0 -> {
                val cityName = t as String
                // An empty name hides the whole selector frame instead of showing a blank label.
                if (cityName.isNotEmpty()) {
                    mapFragment.cityName.text = cityName
                    mapFragment.citySelectorFrame.visibility = View.VISIBLE
                }
                else {
                    mapFragment.citySelectorFrame.visibility = View.GONE
                }
            }
            //t: Int? = ИД города
            1 -> {
                val cityId = t as Int?
                cityId?.let {
                    mapFragment.regionViewModel.selectCity(cityId)
                    mapFragment.regionViewModel.update()
                    val activity = (mapFragment.requireActivity() as NewMainActivity)
                    activity.refreshPending = true
                }
            }
            2 -> {
                val items = t as List<*>
                // The arrow shows only when the list has more than one entry; INVISIBLE keeps its
                // layout space so nothing shifts.
                if (items.size > 1)
                    mapFragment.citySelectArrow.visibility = View.VISIBLE
                else
                    mapFragment.citySelectArrow.visibility = View.INVISIBLE
            }
            3 -> {
                val map = t as MapItem
                val activity = (mapFragment.activity as NewMainActivity)
                // This loadingStart is paired with the loadingEnd at the end of this branch on the
                // same activity.
                activity.loadingStart()
                // A pending camera move clears the selected marker so a fresh map load does not
                // carry a selection from earlier data.
                if (mapFragment.shouldMoveCamera)
                    mapFragment.selectedClusterItem = null

                val activity2 = mapFragment.requireActivity() as BaseActivity
                // Cluster markers are built only when Google Play services are available; the list
                // adapter below is updated either way.
                if (BaseActivity.isGooglePlayAvailable) {
                    mapFragment.lifecycleScope.launch(
                        block = TagLoadCoroutine(
                            mapFragment,
                            map.tags.map { tag ->
                                ClusterMapItem(tag)
                            }
                        )
                    )
                }

                // The adapter gets mutable copies of the map's lists plus the last location stored
                // by the else branch, which may still be null.
                mapFragment.adapter.updateData(
                    map.tags.toMutableList(),
                    map.features.toMutableList(),
                    map.groups.toMutableList(),
                    mapFragment.location
                )
                //Filters
                if (mapFragment.shouldMoveCamera) {
                    // The filter drawer is rebuilt only while shouldMoveCamera is true, and the
                    // flag is cleared at the end of this block, so later MapItems leave the
                    // filters as they are until the flag is set again.
                    Logging.log("FILTER_SHOW", "1", false)
                    // Menu item and drawer stay disabled and locked closed during the rebuild;
                    // they are re-enabled below only if at least one chip is added.
                    mapFragment.filterMenuItem?.isVisible = false
                    mapFragment.filterVisible = false
                    mapFragment.drawer?.isEnabled = false
                    (mapFragment.drawer as? DrawerLayout)?.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    )
                    val groups = map.groups
                    val features = map.features
                    mapFragment.filterPointsList.removeAllViews()
                    // Ids of features already active in the view model form one list that is
                    // handed to every chip's listener as the current selection.
                    val activeFeatures: List<MapFeature> = mapFragment.viewModel.features.value
                        ?: emptyList()
                    val selectedIds = ArrayList<Int>()
                    activeFeatures.forEach { feature ->
                        selectedIds.add(feature.id)
                    }
                    mapFragment.filterVisible = false
                    mapFragment.drawer?.isEnabled = false
                    (mapFragment.drawer as? DrawerLayout)?.setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                    )
                    // Every group adds a header and a ChipGroup even when no feature matches it;
                    // the header gets 15dp top padding except the first, e.g. index 0 has 0 top
                    // and 15dp bottom.
                    for ((index, group) in groups.withIndex()) {
                        val t = TextView(mapFragment.activity)
                        t.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            mapFragment.resources.getDimension(R.dimen.dimen_17sp)
                        )
                        t.setTextColor(
                            ContextCompat.getColor(
                                App.context,
                                R.color.mapFilterGroupColor
                            )
                        )
                        t.typeface = ResourcesCompat.getFont(App.context, R.font.opensans_semibold)
                        t.text = group.name
                        t.setPadding(0, if (index > 0) AppHelpers.dp(15) else 0, 0, AppHelpers.dp(15))
                        mapFragment.filterPointsList.addView(t)

                        val g = ChipGroup(mapFragment.activity, null)
                        g.chipSpacingVertical = AppHelpers.dp(10)
                        for (feature in features) {
                            // Only features of this group with filter set get a chip, and any such
                            // chip makes filterVisible true.
                            if (feature.group == group.id && feature.filter) {
                                val chip =
                                    mapFragment.layoutInflater.inflate(R.layout.filter_chip, null, false) as Chip
                                chip.text = feature.name
                                // All chips receive the same selectedIds instance, so a change
                                // made through one listener is seen by the others.
                                chip.setOnCheckedChangeListener(
                                    FilterChipListener(
                                        mapFragment,
                                        feature,
                                        selectedIds,
                                        0
                                    )
                                )
                                g.addView(chip)
                                mapFragment.filterVisible = true
                            }
                        }
                        mapFragment.filterPointsList.addView(g)

                    }
                    Logging.log("SHOWMAPFILTER", mapFragment.filterVisible.toString(), false)
                    Logging.log("FILTER_SHOW", "2", false)
                    // Menu item, drawer enablement and lock mode all follow filterVisible: with no
                    // filterable feature the drawer stays locked closed.
                    mapFragment.filterMenuItem?.isVisible = mapFragment.filterVisible
                    mapFragment.drawer?.isEnabled = mapFragment.filterVisible
                    (mapFragment.drawer as? DrawerLayout)?.setDrawerLockMode(
                        if (!mapFragment.filterVisible) DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                        else DrawerLayout.LOCK_MODE_UNLOCKED
                    )
                    mapFragment.shouldMoveCamera = false
                }
                activity.loadingEnd()
            }
            else -> {
                // Any type other than 0 to 3 treats the value as a nullable Location and stores it
                // for later adapter updates.
                val location = t as android.location.Location?
                mapFragment.location = location
            }
        }
    }

    override fun onCameraChange(position: CameraPosition) {
        // Every camera change re-clusters; clusterManager must already be set or the !! throws.
        mapFragment.clusterManager!!.cluster()
    }

    override fun onClusterClick(cluster: Cluster<ClusterMapItem>): Boolean {
        // the level found here is not used; the camera zooms one step in from the current zoom
        var newZoom = 0
        while (newZoom < 9) {
            // Looks for the smallest power of two not below the cluster size, stopping at 9: e.g.
            // size 5 stops at newZoom 3 because 2^3 = 8.
            val count = 2.0.pow(newZoom).toInt()
            if (cluster.size <= count)
                break
            newZoom++
        }
        // Centres on the cluster and zooms one level in from the current zoom, e.g. 12.0 to 13.0;
        // returning true marks the click as handled.
        mapFragment.moveCameraTo(
            cluster.position.latitude,
            cluster.position.longitude,
            1 + mapFragment.googleMap!!.cameraPosition.zoom,
            null
        )
        return true
    }

    override fun onClusterItemClick(clusterItem: ClusterMapItem): Boolean {
        //Переключение иконки при тапе на маркер
        val item = clusterItem as ClusterMapItem

        // The tapped marker gets a default marker with hue 340; the previous one is restored only
        // if it is a different item, so tapping the same marker twice keeps the highlight.
        mapFragment.clusterRenderer!!.getMarker(item).setIcon(BitmapDescriptorFactory.defaultMarker(340f))
        if (mapFragment.selectedClusterItem != null &&
            mapFragment.selectedClusterItem != item &&
            mapFragment.selectedIcon != null) {
            // Any exception while restoring the previous marker's icon is swallowed so the new
            // selection still goes ahead.
            try {
                mapFragment.clusterRenderer!!.getMarker(mapFragment.selectedClusterItem)
                    ?.setIcon(mapFragment.selectedIcon)
            } catch (e: Exception) {

            }
        }

        // The item's own icon from its markerOptions is saved so the next tap or a map click can
        // put it back.
        mapFragment.selectedClusterItem = item
        mapFragment.selectedIcon = item.markerOptions.icon
        mapFragment.moveCameraTo(
            item.position.latitude,
            item.position.longitude,
            mapFragment.defaultZoom,
            item.tag
        )
        return true
    }

    override fun onMapClick(lng: LatLng) {
        // A map tap closes the point sheet if shown and reverts the highlighted marker to its
        // saved icon, while selectedClusterItem stays set.
        mapFragment.servicePointSheet?.dismiss()
        try {
            if (mapFragment.selectedClusterItem != null)
                mapFragment.clusterRenderer!!.getMarker(mapFragment.selectedClusterItem)
                    ?.setIcon(mapFragment.selectedIcon)
        } catch (e: Exception) {

        }
    }
}
