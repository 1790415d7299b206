/*
 * Shows a region's service points either as markers on a map or as a scrollable list, and switches
 * between the two through options menu items. View-model LiveData drives the screen. Each
 * selectedMapItem value refills the list adapter, rebuilds the camera bounds and marker entities,
 * and then sets mapState to Success, which adds the stored markers to the map. The map object
 * arrives asynchronously in onViewCreated, and until then every map call is skipped through the
 * null check. cameraPending makes the camera fit the bounds once after each city choice, and only
 * after listState has reached Success.
 */
package app.ui

import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.Logging as Logger2
import adapters.ServicePointAdapter
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.cyvezo.transport.App
import ru.cyvezo.transport.activity.BaseActivity
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.api.models.map.MapListItem
import ru.cyvezo.transport.api.models.map.MapTag
import ru.cyvezo.transport.fragment.MapFragmentViewModel
import ru.cyvezo.transport.fragment.RegionMapViewModel
import ru.ps55.omka.R
import ru.rustore.geo.Map
import ru.rustore.geo.data.MapLocation
import ru.rustore.geo.data.MarkerEntity
import ru.rustore.geo.views.MapView
import ru.rustore.geo.views.MyLocationButton

/**
 * Most lateinit fields are assigned in onCreateView, and menu only in onCreateOptionsMenu, so
 * toggleListMapView must not run before the options menu has been created.
 */
class OpenMapFragment : HiltFragmentThree() {

    val mapViewModel: MapFragmentViewModel by viewModels()

    /**
     * Scoped to the hosting activity, so the markers stored through setMarkers are shared with
     * other fragments of that activity.
     */
    val regionViewModel: RegionMapViewModel by activityViewModels()

    var mapView: MapView? = null
    /**
     * Null until the getMapAsync callback in onViewCreated delivers the map.
     */
    var map: Map? = null
    /**
     * Recomputed on every selectedMapItem emission; null when no tag has a usable position.
     */
    var bounds: LatLngBounds? = null

    lateinit var root: ViewGroup
    lateinit var filterPointsList: LinearLayout

    /**
     * Null means no fix: the location button then does nothing and the adapter receives null.
     */
    var location: Location? = null

    var drawer: DrawerLayout? = null

    var servicePointSheet: ServicePointBottomSheetDialogFragment? = null
    var citySheet: CityBottomSheetFragment? = null

    private lateinit var recyclerView: RecyclerView
    lateinit var mFragmentManager: FragmentManager

    lateinit var adapter: ServicePointAdapter

    private lateinit var listView: FrameLayout
    lateinit var listTopHolder: View

    private lateinit var menu: Menu

    lateinit var citySelectorFrame: View
    lateinit var cityName: TextView
    private lateinit var citySelectArrow: ImageView

    /**
     * Starts as the inverse of App.isFlagB and becomes true once the map object has been
     * delivered.
     */
    var mapLoaded = false

    var filterItem: MenuItem? = null
    var filterVisible = false

    /**
     * Rebuilt from tags on each selectedMapItem emission, one marker per tag in the same order.
     */
    var markers = emptyList<MarkerEntity>()
    var tags = emptyList<MapTag>()

    /**
     * True at start and after every city pick. It is cleared the first time a camera fit is
     * attempted, even when bounds is null and no fit happens.
     */
    var cameraPending = true

    /**
     * Centres the map on the point at zoom 17 with animation. When a tag is given, it replaces any
     * open service-point sheet with a new one built from the selected item's features and groups
     * (empty lists when no item is selected).
     */
    fun moveCameraToMarker(
        lat: Double,
        lng: Double,
        zoom: Float,
        tag: MapTag?,
    ) {
        lifecycleScope.launch {
            map?.setCenterWithZoom(MapLocation(lat, lng), 17f, true)

            tag?.let {
                lifecycleScope.launch {
                    // Dismisses the previous sheet so that only one stays on screen before the
                    // reference is overwritten.
                    servicePointSheet?.dismiss()
                    servicePointSheet = ServicePointBottomSheetDialogFragment(
                        it,
                        mapViewModel.selectedMapItem.value?.features.orEmpty(),
                        mapViewModel.selectedMapItem.value?.groups.orEmpty(),
                        location,
                        root.height
                    )

                    // Non-null here, since it was assigned just above.
                    servicePointSheet!!.show(mFragmentManager, "ServicePointBottomSheetDialogFragment")
                }
            }
        }
    }

    fun showCitySelector() {
        if (citySheet?.isVisible == true) citySheet?.dismiss()
        // With zero or one city, tapping the name or arrow does nothing. The sheet marks -1 as
        // selected when no city id is set.
        if ((mapViewModel.mapListItems.value ?: emptyList()).size > 1) {
            citySheet = CityBottomSheetFragment(
                mapViewModel.mapListItems.value ?: emptyList(),
                mapViewModel.selectedCityId.value ?: -1,
                root.height
            ).apply {
                // Re-arms the camera fit so the next selectedMapItem frames the newly chosen city.
                onCitySelected = { city ->
                    cameraPending = true
                    mapViewModel.selectCity(city)
                }
            }

            citySheet?.show(mFragmentManager, "CityBottomSheetDialogFragment")
        }
    }

    /**
     * Leaving the list for the map requires a validated network. Without one, a snackbar appears
     * and the list stays visible. Opening the list never checks the network. The menu always shows
     * the icon of the view that is currently hidden.
     */
    fun toggleListMapView() {
        val listItem: MenuItem = menu.findItem(R.id.listIconMenu)
        val mapItem: MenuItem = menu.findItem(R.id.mapIconMenu)
        if (listView.visibility == View.VISIBLE) {
            // The network counts as usable only when the active network reports both INTERNET and
            // VALIDATED; any exception counts as offline.
            val hasInternet = try {
                val connectivityManager =
                    App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                activeNetwork != null &&
                        activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (e: Exception) {
                Logger2.log("INTERNET CHECK", "EXCEPTION", false)
                false
            }

            if (hasInternet) {
                listItem.isVisible = true
                mapItem.isVisible = false
                listView.visibility = View.GONE
                listTopHolder.visibility = View.GONE
            } else {
                (requireActivity() as BaseActivity)
                    .showSnackbar(
                        0,
                        getString(R.string.snackbarErrorConnection)
                    )
            }
        } else {
            // The adapter receives the current location before the list becomes visible.
            adapter.updateLocation(location)

            listItem.isVisible = false
            mapItem.isVisible = true
            listView.visibility = View.VISIBLE
            listTopHolder.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Stored for toggleListMapView, which looks up both items again on every call.
        this.menu = menu
        inflater.inflate(R.menu.map_menu, menu)

        val listItem = menu.findItem(R.id.listIconMenu)
        val mapItem = menu.findItem(R.id.mapIconMenu)
        filterItem = menu.findItem(R.id.filterIconMenu)

        // Настройка кликов
        listItem.actionView?.setOnClickListener { toggleListMapView() }
        mapItem.actionView?.setOnClickListener { toggleListMapView() }
        // The filter button toggles the right-side drawer: it closes the drawer when it is open
        // and opens it otherwise.
        filterItem?.actionView?.setOnClickListener {
            lifecycleScope.launch {
                if (drawer?.isDrawerOpen(Gravity.END) == true) {
                    drawer?.closeDrawers()
                } else {
                    drawer?.openDrawer(Gravity.END)
                }
            }
        }

        // По умолчанию скрываем mapItem
        mapItem.isVisible = false

        // --- Начальная видимость зависит от App.listMenuEnabled ---
        if (App.listMenuEnabled) {
            // The list icon starts visible only when App.listMenuEnabled is set and the same
            // validated-network check passes.
            val hasInternet = try {
                val connectivityManager =
                    App.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                activeNetwork != null &&
                        activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            } catch (e: Exception) {
                Logger2.log("INTERNET CHECK", "EXCEPTION", false)
                false
            }
            listItem.isVisible = hasInternet
        } else {
            // Если App.listMenuEnabled == false — list всегда скрыт
            listItem.isVisible = false
        }

        // filterItem видимость синхронизируется с filterVisible, но по умолчанию false
        Logger2.log("FILTER_SHOW", "0", false)
        // filterVisible is false unless changed elsewhere. The selectedCityId observer later shows
        // the item when any feature has filter set.
        filterItem?.isVisible = filterVisible

        // Блокировка боковой панели
        drawer?.apply {
            // Locking closed blocks swipe gestures, but the openDrawer call from the filter button
            // can still open the drawer.
            isEnabled = false
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // While App.isFlagB is set, mapLoaded stays false until the map arrives.
        mapLoaded = !App.isFlagB

        val rootView = inflater.inflate(R.layout.fragment_openmap, container, false)

        root = rootView.findViewById(R.id.fragmentRoot)

        val locationButton = rootView.findViewById<MyLocationButton>(R.id.locationButton)

        // Sheets shown through the child manager are tied to this fragment's lifecycle.
        mFragmentManager = getChildFragmentManager()

        drawer = rootView.findViewById(R.id.drawer)
        drawer?.apply {
            isEnabled = false
            setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

        // The filter rows live in the first header view of the navigation drawer.
        filterPointsList = rootView.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
            .findViewById<LinearLayout>(R.id.MapFilterMenu)

        citySelectorFrame = rootView.findViewById(R.id.citySelector)
        cityName = rootView.findViewById(R.id.cityName)
        citySelectArrow = rootView.findViewById(R.id.citySelectArrow)

        cityName.setOnClickListener { showCitySelector() }
        citySelectArrow.setOnClickListener { showCitySelector() }

        // Recentres on the last fix at zoom 17; does nothing without a fix.
        locationButton.setOnClickListener {
            location?.let {
                map?.setCenterWithZoom(MapLocation(it.latitude, it.longitude), 17f, true)
            }
        }

        // Инициализация MapView
        mapView = rootView.findViewById(R.id.map)

        // Loading starts the activity's loading indicator. Success adds the markers stored in
        // regionViewModel one at a time with a delay between them, and each add is skipped while
        // map is null. Success is set at the end of the selectedMapItem handling.
        mapViewModel.mapState.observe(viewLifecycleOwner, Observer { uiState ->
            when (uiState) {
                MapState.Loading -> (requireActivity() as NewMainActivity).loadingStart()
                MapState.Success -> lifecycleScope.launch {
                    regionViewModel.getMarkers().forEach {
                        delay(RenderSettings.Markers.APPERANCE_DELAY)
                        map?.addMarker(it)
                    }
                }
                else -> { }
            }
        })

        mapViewModel.listState.observe(viewLifecycleOwner, Observer { uiState ->
            when (uiState) {
                // Ends the loading indicator that onViewCreated started.
                MapState.Success -> (requireActivity() as NewMainActivity).loadingEnd()
                else -> { }
            }
        })

        // The city label hides when the id matches no city. The arrow becomes invisible but keeps
        // its space with fewer than two cities. Text, snackbar, filter item and adapter location
        // change only when the name actually differs from the one displayed.
        mapViewModel.selectedCityId.observe(viewLifecycleOwner) { id ->
            val cities = mapViewModel.mapListItems.value
            val city = cities?.find { it.id == id }

            // Nothing happens while the city list has not been loaded.
            cities?.size?.let { size ->
                cityName.isVisible = city != null
                citySelectArrow.isInvisible = size < 2

                city?.name?.let { name ->
                    if (name != cityName.text.toString()) {
                        cityName.text = name
                        (requireActivity() as BaseActivity).showSnackbar(0, name)

                        filterItem?.isVisible = mapViewModel.selectedMapItem.value?.features.orEmpty().any { it.filter }
                        // A fresh Location copy is passed when a fix exists. Without a fix the
                        // adapter gets null.
                        adapter.updateLocation(location?.let { Location("") }?.apply {
                            location?.let {
                                latitude = it.latitude
                                longitude = it.longitude
                            }
                        })
                    }
                }
            }
        }

        // список маркеров (RecyclerView)
        listView = rootView.findViewById(R.id.list)

        listTopHolder = rootView.findViewById(R.id.listTopHolder)

        recyclerView = rootView.findViewById(R.id.serviceList)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = ServicePointAdapter(requireActivity())
        // With internet, switches from the list back to the map and centres on the tapped tag
        // without opening a sheet; offline, only a snackbar appears.
        adapter.onTagClickListener = { tag ->
            if (App.hasInternet()) {
                toggleListMapView()
                try {
                    moveCameraToMarker(tag.lat, tag.lng, 17f, null)
                } catch (e: NullPointerException) {
                }
            } else
                (requireActivity() as BaseActivity)
                    .showSnackbar(
                        0,
                        getString(R.string.snackbarErrorConnection)
                    )
        }
        recyclerView.adapter = adapter

        mapViewModel.selectedMapItem.observe(viewLifecycleOwner) { item ->
            try {
                // Replaces the matching entry with a new MapListItem carrying the item's id, name
                // and updated value, keeping the other entries. Assigning the value notifies
                // observers of mapListItems.
                mapViewModel.mapListItems.value = mapViewModel.mapListItems.value.orEmpty()
                    .map { if (it.id == item.id) MapListItem(item.id, item.name, item.updated) else it }

                // Tags at exactly 0.0 latitude or longitude are treated as having no position and
                // are left out of the bounds. When no tag is placed, bounds is null and the
                // camera is not fitted.
                bounds = item.tags
                    .filter { tag -> tag.lat != 0.0 && tag.lng != 0.0 }
                    .map { tag -> com.google.android.gms.maps.model.LatLng(tag.lat, tag.lng) }
                    .let { latLngs ->
                        if (latLngs.isEmpty()) return@let null
                        // Built only from non-empty lists, since an empty builder cannot produce
                        // bounds.
                        val builder = LatLngBounds.Builder()
                        latLngs.forEach { builder.include(it) }
                        builder.build()
                    }

                // Tags at 0.0 are still listed, because only the bounds filter them out.
                adapter.updateData(item.tags.toMutableList(), item.features.toMutableList(), item.groups.toMutableList(), location)
                adapter.updateLocation(location)

                lifecycleScope.launch {
                    tags = item.tags

                    withContext(Dispatchers.Main) {
                        // One marker per tag, including tags at 0.0 that were left out of the
                        // bounds.
                        markers = item.tags.map { marker ->
                            RegionAdapter2.createMarker(marker)
                        }

                        // Without a map, regionViewModel keeps its previous markers and no camera
                        // fit happens. The markers field is kept for the delayed SetMarkersTask in
                        // onViewCreated.
                        if (map != null) {
                            lifecycleScope.launch {
                                regionViewModel.setMarkers(markers)
                            }

                            // The fit waits until listState is already Success. If selectedMapItem
                            // emits earlier, cameraPending stays true for a later emission.
                            if (cameraPending && mapViewModel.listState.value == MapState.Success) {
                                cameraPending = false

                                map?.let {
                                    if (bounds != null) {
                                        map?.setCameraToBounds(bounds, 16)
                                        lifecycleScope.launch {
                                            map?.let {
                                                // Zooms out by 0.5 and then in by 1, each after 300
                                                // ms, ending 0.5 above the fitted zoom: a fit at
                                                // 12.0 goes to 11.5 and then 12.5.
                                                delay(300L)
                                                it.setCenterWithZoom(it.currentPosition, it.currentZoom - 0.50f, true)
                                                delay(300L)
                                                it.setCenterWithZoom(it.currentPosition, it.currentZoom + 1f, true)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        lifecycleScope.launch {
                            SetMarkersTask(this@OpenMapFragment, markers).run()
                        }
                        // Triggers the mapState observer, which adds regionViewModel's markers to
                        // the map.
                        mapViewModel.setMapState(MapState.Success)
                    }
                }
            } catch (ignored: Exception) {
                (requireActivity() as BaseActivity).showSnackbar(
                    0,
                    getString(R.string.map_error)
                )
            }
        }

        // When App.isFlagB is not set, the screen opens on the list rather than the map.
        if (App.isFlagB) {
            // Показываем текущий вариант
        } else {
            Logger2.log("MAP_FRAGMENT", "SHOW LIST START", false)
            if (listView.visibility != View.VISIBLE) {
                adapter.updateLocation(location)

                listView.visibility = View.VISIBLE
                listTopHolder.visibility = View.VISIBLE
            }
        }
        // Without this call onCreateOptionsMenu would not run, and menu would stay uninitialised.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as NewMainActivity).loadingStart()

        // Registers the cluster, marker, location and empty-click handlers on the delivered map.
        // It then pushes the current markers after one second; the list may still be empty if
        // selectedMapItem has not emitted yet.
        mapView?.getMapAsync { map ->
            this.map = map

            // Обработчик кликов кластеров
            map.setOnClusterClickListener(ZoomToClusterHandler(this))

            // Обработчик кликов по маркерам
            map.setOnMarkerClickListener(MapLocationFinder(this))

            // Управление местоположением
            map.setLocationSource(MapLocationSource(this))

            // Обработчик кликов по пустому полю на карте
            map.setOnMapClickListener(BottomSheetDismissAction(this))

            mapLoaded = true

            // Runs after mapLoaded is set, so anything reading that flag during the task sees the
            // map as ready.
            lifecycleScope.launch {
                delay(1000L)
                SetMarkersTask(this@OpenMapFragment, markers).run()
            }
        }
    }

    companion object {
        private val DEFAULT_INDEX = 0
    }
}
