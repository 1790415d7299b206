/*
 * Shows service points either on a Google map or as a list, switched by toolbar menu items, with a
 * city picker and a filter drawer. View model values reach the fragment through MapEventListener
 * observers tagged 0 to 4, and the map arrives through MapReadyCallback after onViewCreated asks
 * for it. The list, the menu and the camera share state held in fields: googleMap,
 * clusterRenderer, selectedClusterItem, selectedIcon and location. googleMap and clusterRenderer
 * are never assigned here, so until they are set, camera moves do nothing. updateListVisibility
 * reads menu, so it needs onCreateOptionsMenu to have run first; setHasOptionsMenu in onCreateView
 * requests that.
 */
package app.ui

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.ServicePointAdapter
import app.map.ClusterMapItem
import app.map.MapClusterRenderer
import app.prefs.Logging
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.navigation.NavigationView
import com.google.maps.android.clustering.ClusterManager
import kotlinx.coroutines.launch
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.ps55.omka.R

class MapFragment : HiltContextFragmentD() {

    /**
     * Scoped to this fragment, while regionViewModel below is scoped to the activity and so is
     * shared with other fragments of that activity.
     */
    private val mapViewModel: MapFragmentViewModel by viewModels()
    val regionViewModel: RegionMapViewModel by activityViewModels()
    /**
     * Returns the fragment-scoped instance, so every access yields the same object.
     */
    val viewModel: MapFragmentViewModel
        get() = mapViewModel

    var clusterRenderer: MapClusterRenderer? = null
    private lateinit var recyclerView: RecyclerView
    lateinit var adapter: ServicePointAdapter
    var mapFragment: SupportMapFragment? = null
    lateinit var listView: FrameLayout
    var location: Location? = null
    lateinit var listTopHolder: View

    lateinit var menu: Menu

    lateinit var citySelectorFrame: View
    lateinit var cityName: TextView
    lateinit var citySelectArrow: ImageView

    /**
     * The tag-click handler puts selectedIcon back on the marker of this item, so the two fields
     * are meant to be set together.
     */
    var selectedClusterItem: ClusterMapItem? = null
    var selectedIcon: BitmapDescriptor? = null
    var bounds: LatLngBounds? = null

    var googleMap: GoogleMap? = null
    private lateinit var root: ViewGroup
    lateinit var filterPointsList: LinearLayout
    lateinit var myCompassView: View
    lateinit var myLocationButtonView: View

    var clusterManager: ClusterManager<ClusterMapItem>? = null
    var clusterItems: List<ClusterMapItem> = listOf()
    val clusterItemBuffer = arrayListOf<ClusterMapItem>()

    /**
     * Zoom used when a list tag moves the camera.
     */
    val defaultZoom = 17.0f
    /**
     * Set to true whenever a city is picked in the city sheet.
     */
    var shouldMoveCamera = true

    /**
     * Holds this fragment and is handed to getMapAsync in onViewCreated.
     */
    private val mapReadyCallback = MapReadyCallback(this)

    var filterMenuItem: MenuItem?= null
    /**
     * Copied onto the filter item only when the menu is created, so later changes show only after
     * the menu is rebuilt.
     */
    var filterVisible = false

    private var cityBottomSheet: CityBottomSheetFragment? = null
    var servicePointSheet: ServicePointBottomSheetDialogFragment? = null
    private lateinit var mFragmentManager: FragmentManager

    /**
     * Opens a new city sheet each time. A null list counts as empty, and a missing selection is
     * passed as -1. With one city, any open sheet is closed and no new sheet opens. root.height is
     * 0 if called before layout.
     */
    private fun showCityBottomSheet() {
        // ❌ Если шит существует и видим — закрываем
        if (cityBottomSheet?.isVisible == true) {
            cityBottomSheet?.dismiss()
        }

        // Показываем шит только если городов несколько
        val citiesList = viewModel.mapListItems.value ?: emptyList()
        if (citiesList.size > 1) {
            cityBottomSheet = CityBottomSheetFragment(
                citiesList,
                viewModel.selectedCityId.value ?: -1,
                root.height
            ).apply {
                // shouldMoveCamera is set before selectCity, so it is already true when the new
                // selection is handled.
                onCitySelected = { city ->
                    shouldMoveCamera = true
                    viewModel.selectCity(city)
                }
            }
            // Uses the child fragment manager, so the sheet belongs to this fragment.
            cityBottomSheet?.show(mFragmentManager, "CityBottomSheetDialogFragment")
        }
    }
    var drawer: DrawerLayout? = null

    /**
     * Toggles between map and list; the menu shows the icon of the view that is currently hidden.
     * The list can only be hidden when Play services are available, because otherwise no map can
     * replace it and a snackbar is shown instead.
     */
    private fun updateListVisibility() {
        val listMenuItem = menu.findItem(R.id.listIconMenu)
        val mapMenuItem = menu.findItem(R.id.mapIconMenu)

        if (listView.visibility == View.VISIBLE) {
            if (BaseActivity.isGooglePlayAvailable) {
                listMenuItem.isVisible = true
                mapMenuItem.isVisible = false
                listView.visibility = View.GONE
                listTopHolder.visibility = View.GONE
            } else {
                (requireActivity() as BaseActivity).showPlayServicesSnackbar()
            }
        } else {
            // The adapter gets the latest location before the list becomes visible.
            adapter.updateLocation(location)
            listMenuItem.isVisible = false
            mapMenuItem.isVisible = true
            listView.visibility = View.VISIBLE
            listTopHolder.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(_menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(_menu, inflater)
        // Kept so updateListVisibility can find the items later.
        menu = _menu
        inflater.inflate(R.menu.map_menu, menu)

        val listMenuItem = menu.findItem(R.id.listIconMenu)
        val mapMenuItem = menu.findItem(R.id.mapIconMenu)
        filterMenuItem  = menu.findItem(R.id.filterIconMenu)
        listMenuItem.actionView?.setOnClickListener { updateListVisibility() }
        mapMenuItem.actionView?.setOnClickListener { updateListVisibility() }
        filterMenuItem?.actionView?.setOnClickListener {
            drawer?.openDrawer(GravityCompat.END)
        }
        // With isFlagB set, the map item shows only without Play services and the list item only
        // with them. Without isFlagB, the map item shows and the list item is hidden, which
        // matches the list-first start in onCreateView.
        mapMenuItem.isVisible = if (ru.cyvezo.transport.App.isFlagB) {
            !BaseActivity.isGooglePlayAvailable
        } else {
            true
        }
        listMenuItem.isVisible = if (ru.cyvezo.transport.App.isFlagB) {
            BaseActivity.isGooglePlayAvailable
        } else {
            false
        }
        Logging.log("FILTER_SHOW", "0", false)
        filterMenuItem?.isVisible = filterVisible
        // Locked closed again, so the user cannot swipe the drawer open; openDrawer from the
        // filter item still opens it in code.
        drawer?.let {
            it.setEnabled(false)
            it.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val mainView = inflater.inflate(R.layout.fragment_map, container, false)
        // Any exception stops the remaining setup, but the inflated view is still returned.
        try {
            drawer = mainView.findViewById(R.id.drawer)
            Logging.log("Filter", "Drawer = " + (drawer != null) , false)
            drawer?.let {
                it.setEnabled(false)
                it.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
            root = mainView.findViewById(R.id.fragmentRoot)
            val nv = mainView.findViewById<NavigationView>(R.id.nav_view)
            // The filter list lives in the first header of the navigation view.
            val view = nv.getHeaderView(0)
            filterPointsList = view.findViewById(R.id.MapFilterMenu)
            mFragmentManager = childFragmentManager
            citySelectorFrame = mainView.findViewById(R.id.citySelector)
            cityName = mainView.findViewById(R.id.cityName)
            citySelectArrow = mainView.findViewById(R.id.citySelectArrow)
            cityName.setOnClickListener {
                showCityBottomSheet()
            }
            citySelectArrow.setOnClickListener {
                showCityBottomSheet()
            }

            // Bound to viewLifecycleOwner, so these observers are removed when the view is
            // destroyed; the number selects the event kind.
            viewModel.cityName.observe(viewLifecycleOwner, MapEventListener(this, 0))
            viewModel.selectedCityId.observe(viewLifecycleOwner, MapEventListener(this, 1))
            viewModel.mapListItems.observe(viewLifecycleOwner, MapEventListener(this, 2))
            listView = mainView.findViewById(R.id.list)
            listTopHolder = mainView.findViewById(R.id.listTopHolder)
            recyclerView = mainView.findViewById(R.id.serviceList)
            // On a tag click with Play services, the list is hidden, the old marker gets its saved
            // icon back, and the camera moves with a null city, so no service point sheet opens.
            adapter = ServicePointAdapter(requireActivity()).apply {
                onTagClickListener = {
                    if (BaseActivity.isGooglePlayAvailable) {
                        updateListVisibility()
                        try {
                        if (selectedClusterItem != null) {
                            // Marker lookup and the camera move sit in one try because the
                            // renderer may still be null before the map callback runs; a
                            // NullPointerException then skips both the icon reset and the move,
                            // leaving the list hidden.
                            clusterRenderer!!.getMarker(selectedClusterItem)?.setIcon(selectedIcon)
                        }
                            moveCameraTo(it.lat, it.lng, defaultZoom, null)
                        } catch (e: NullPointerException) {}
                    } else {
                        (requireActivity() as BaseActivity).showPlayServicesSnackbar()
                    }
                }
            }
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.adapter = adapter
            viewModel.selectedMapItem.observe(viewLifecycleOwner, MapEventListener(this, 3))
            viewModel.location.observe(viewLifecycleOwner, MapEventListener(this, 4))
            // Sets the compass height to the width of the location button. If the compass is
            // already laid out, it does this at once; otherwise it waits for the compass's next
            // layout change. If the views are not ready, the exception is caught and the listener
            // stays registered, so it tries again on the next layout pass.
            root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        if (ViewCompat.isLaidOut(myCompassView) && !myCompassView.isLayoutRequested()) {
                            val layoutParams = myCompassView.getLayoutParams()
                            layoutParams.height = myLocationButtonView.getLayoutParams().width
                            myCompassView.requestLayout()

                            // we don't need global listener any longer
                            root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            // Captured because inside the nested object, this refers to the layout
                            // change listener.
                            val globalLayoutListener = this
                            myCompassView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int
                                ) {
                                    // Removed first so the resize runs only once.
                                    v.removeOnLayoutChangeListener(this)
                                    val layoutParams = myCompassView.getLayoutParams()
                                    layoutParams.height = myLocationButtonView.getLayoutParams().width
                                    myCompassView.requestLayout()

                                    // we don't need global listener any longer
                                    root.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
                                }
                            })
                        }
                    } catch (e: Exception) {
                    }
                }
            })
            // The list is shown at start unless isFlagB is set and Play services are available;
            // only that case starts on the map.
            if (!ru.cyvezo.transport.App.isFlagB) {
                showListStart()
            } else if (!BaseActivity.isGooglePlayAvailable) {
                showListStart()
            }
            setHasOptionsMenu(true)
        } catch (e: Exception) {}
        return mainView
    }

    /**
     * Only shows the list and never hides it; the menu items are left as set when the menu was
     * created.
     */
    private fun showListStart() {
        Logging.log("MAP_FRAGMENT","SHOW LIST START", false)
        if (listView.visibility != View.VISIBLE) {
            adapter.updateLocation(location)
            listView.visibility = View.VISIBLE
            listTopHolder.visibility = View.VISIBLE
        }
    }

    /**
     * Launched in lifecycleScope, so it does not run once the fragment's lifecycle is destroyed.
     * With a null googleMap, nothing moves and no sheet opens.
     */
    fun moveCameraTo(lat: Double, lng: Double, zoom: Float, city: MapTag?) {
        lifecycleScope.launch {
            val cameraPosition = CameraPosition.Builder()
                .target(LatLng(lat, lng))
                .zoom(zoom)
                .build()
            // The animation lasts 500 ms; if it is interrupted, onCancel runs instead of onFinish
            // and no sheet appears.
            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500,
                object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        // Only a move with a city opens a sheet. The old sheet is closed first,
                        // and null features or groups become empty lists.
                        if (city != null) {
                            lifecycleScope.launch {
                                servicePointSheet?.dismiss()
                                servicePointSheet = ServicePointBottomSheetDialogFragment(
                                    city,
                                    viewModel.selectedMapItem.value?.features ?: listOf(),
                                    viewModel.selectedMapItem.value?.groups ?: listOf(),
                                    location,
                                    root.height
                                )
                                servicePointSheet?.show(mFragmentManager, "ServicePointBottomSheetDialogFragment")
                            }
                        }
                    }

                    override fun onCancel() { }
                })
        }
    }

    /**
     * The map fragment is found in the child manager by id, after onCreateView has built the views
     * it contains.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(mapReadyCallback)
    }
}
